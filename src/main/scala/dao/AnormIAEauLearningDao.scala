/*
 * Reads, inserts and updates rows of apprentissages_iaeau through Anorm. The insert and the update
 * share one parameter list, so both write the same seven columns.
 */
package dao

import javax.inject.Inject

import anorm.JodaParameterMetaData._
import anorm.{NamedParameter, SQL}
import model.IAEauLearning
import play.api.db.Database

class AnormIAEauLearningDao @Inject()(implicit database: Database) extends IAEauLearningDao {

  /**
   * The named parameters shared by insert and update. The id is left out so that an insert can
   * never set it.
   */
  private def fields(l: IAEauLearning): Seq[NamedParameter] = Seq[NamedParameter](
    "typeStation" -> l.typeStation, "idStation" -> l.idStation, "typeId" -> l.typeId, "model" -> l.model,
    "params" -> l.params, "horizon" -> l.horizon, "learningDate" -> l.learningDate)

  /**
   * Rows come back in id order; a station with no learnings gives an empty Seq.
   */
  override def getLearning(typeStation: Int, idStation: Int): Seq[IAEauLearning] = database.withConnection { implicit c =>
    SQL("select * from apprentissages_iaeau where typestation = {typeStation} and idstation = {idStation} order by id")
      .on("typeStation" -> typeStation, "idStation" -> idStation)
      .as(IAEauLearning.parser.*)
  }

  /**
   * Sends no id, so the database assigns it. The result is the count of rows inserted.
   */
  override def createLearning(learning: IAEauLearning): Int = database.withConnection { implicit c =>
    SQL("""insert into apprentissages_iaeau (typestation, idstation, typeid, modele, parametres, horizon, dateapprentissage)
          values ({typeStation}, {idStation}, {typeId}, {model}, {params}, {horizon}, {learningDate})""")
      .on(fields(learning): _*).executeUpdate()
  }

  /**
   * A learning without an id has nothing to match, so the answer is 0 and no database call is
   * made.
   */
  override def updateLearning(learning: IAEauLearning): Int = learning.id match {
    case None => 0
    case Some(id) => database.withConnection { implicit c =>
      // The id is appended to the shared parameters only here, because it is used only in the
      // where clause.
      SQL("""update apprentissages_iaeau set typestation = {typeStation}, idstation = {idStation}, typeid = {typeId},
            modele = {model}, parametres = {params}, horizon = {horizon}, dateapprentissage = {learningDate} where id = {id}""")
        .on(fields(learning) :+ NamedParameter("id", id): _*).executeUpdate()
    }
  }
}
