// Stand-in for the maker's shared library: data access to quality stations (`qualitometres`), written from its callers in this project.
package fr.aquasys.daeau.quality.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.quality.model.Qualitometer
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormQualitometerDao])
trait QualitometerDao {
  /** The qualitometer with this code (codequalitometre), if any. */
  def get(id: Int): Option[Qualitometer]

  /** Sets the station's contact; answers the number of rows changed (0 for an unknown station). */
  def updateContact(user: String, id: Int, contactCode: Option[Double]): Int
}

class AnormQualitometerDao @Inject()(database: Database) extends QualitometerDao {
  override def get(id: Int): Option[Qualitometer] = database.withConnection { implicit c =>
    SQL("select * from qualitometres where codequalitometre = {id}").on("id" -> id).as(Qualitometer.parser.singleOpt)
  }

  override def updateContact(user: String, id: Int, contactCode: Option[Double]): Int = database.withConnection { implicit c =>
    SQL("update qualitometres set codecontact = {contact}, loginmaj = {user}, datemaj = now() where codequalitometre = {id}")
      .on("contact" -> contactCode, "user" -> user, "id" -> id).executeUpdate()
  }
}
