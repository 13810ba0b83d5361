// Stand-in for the maker's shared library: the situation maps of each station type (table cartes_situation), written from its callers in this project.
package fr.aquasys.daeau.piezometry.itf

import anorm.JodaParameterMetaData._
import anorm.SqlParser
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.piezometry.model.mapSituation.MapSituation
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormMapSituationDao])
trait MapSituationDao {
  /** Inserts the map under a new id (the one sent is not kept); launch records a calculation request. Returns the new id. */
  def create(stationType: String, mapSituation: MapSituation, launch: Boolean): Int
  def getAll(stationType: String): Seq[MapSituation]
  def get(stationType: String, id: Int): Option[MapSituation]
  /** Returns the count of maps updated. */
  def update(stationType: String, mapSituation: MapSituation, launch: Boolean): Int
  /** Records a calculation request on the map (its launch date); the calculation runs in another service. */
  def launch(stationType: String, id: Int): Int
  /** Deletes the map and its calculated indicators; returns the count of maps deleted. */
  def delete(stationType: String, mapSituation: MapSituation): Int
  /** The dates of the map's calculations (epoch milliseconds, newest first), within the month of `month` if given. */
  def getMapResultsDates(stationType: String, id: Int, month: Option[DateTime]): Seq[Long]
}

class AnormMapSituationDao @Inject()(implicit database: Database) extends MapSituationDao {

  private def launchDate(launch: Boolean): Option[DateTime] = if (launch) Some(new DateTime()) else None

  override def create(stationType: String, mapSituation: MapSituation, launch: Boolean): Int = database.withConnection { implicit c =>
    SQL("""insert into cartes_situation (typestation, nom, typeid, typeindicateur, parametres, datelancement)
          values ({stationType}, {name}, {typeId}, {indicatorType}, {params}, {launchDate}) returning id""")
      .on("stationType" -> stationType, "name" -> mapSituation.name, "typeId" -> mapSituation.typeId,
        "indicatorType" -> mapSituation.indicatorType, "params" -> mapSituation.params, "launchDate" -> launchDate(launch))
      .as(SqlParser.get[Int]("id").single)
  }

  override def getAll(stationType: String): Seq[MapSituation] = database.withConnection { implicit c =>
    SQL("select * from cartes_situation where typestation = {stationType} order by id")
      .on("stationType" -> stationType).as(MapSituation.parser.*)
  }

  override def get(stationType: String, id: Int): Option[MapSituation] = database.withConnection { implicit c =>
    SQL("select * from cartes_situation where typestation = {stationType} and id = {id}")
      .on("stationType" -> stationType, "id" -> id).as(MapSituation.parser.singleOpt)
  }

  override def update(stationType: String, mapSituation: MapSituation, launch: Boolean): Int = database.withConnection { implicit c =>
    SQL("""update cartes_situation set nom = {name}, typeid = {typeId}, typeindicateur = {indicatorType}, parametres = {params},
          datelancement = coalesce({launchDate}, datelancement) where typestation = {stationType} and id = {id}""")
      .on("stationType" -> stationType, "id" -> mapSituation.id, "name" -> mapSituation.name, "typeId" -> mapSituation.typeId,
        "indicatorType" -> mapSituation.indicatorType, "params" -> mapSituation.params, "launchDate" -> launchDate(launch))
      .executeUpdate()
  }

  override def launch(stationType: String, id: Int): Int = database.withConnection { implicit c =>
    SQL("update cartes_situation set datelancement = {launchDate} where typestation = {stationType} and id = {id}")
      .on("stationType" -> stationType, "id" -> id, "launchDate" -> new DateTime()).executeUpdate()
  }

  override def delete(stationType: String, mapSituation: MapSituation): Int = database.withTransaction { implicit c =>
    val deleted = SQL("delete from cartes_situation where typestation = {stationType} and id = {id}")
      .on("stationType" -> stationType, "id" -> mapSituation.id).executeUpdate()
    if (deleted > 0) SQL("delete from indicateurs_calcules where typestation = {stationType} and idcarte = {id}")
      .on("stationType" -> stationType, "id" -> mapSituation.id).executeUpdate()
    deleted
  }

  override def getMapResultsDates(stationType: String, id: Int, month: Option[DateTime]): Seq[Long] = database.withConnection { implicit c =>
    SQL("""select distinct datecalcul from indicateurs_calcules where typestation = {stationType} and idcarte = {id}
          and ({month}::timestamp is null or date_trunc('month', datecalcul) = date_trunc('month', {month}::timestamp))
          order by datecalcul desc""")
      .on("stationType" -> stationType, "id" -> id, "month" -> month)
      .as(SqlParser.get[DateTime]("datecalcul").*).map(_.getMillis)
  }
}
