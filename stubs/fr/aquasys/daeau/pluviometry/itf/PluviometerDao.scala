// Stand-in for the maker's shared library: pluviometers data access (table pluviometres), written from its callers in this project.
package fr.aquasys.daeau.pluviometry.itf

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormPluviometerDao])
trait PluviometerDao {
  /** Points the pluviometer at a contact; answers the rows updated. */
  def updateContact(user: String, id: Int, contactCode: Option[Double]): Int
}

class AnormPluviometerDao @Inject()(implicit database: Database) extends PluviometerDao {
  override def updateContact(user: String, id: Int, contactCode: Option[Double]): Int = database.withConnection { implicit c =>
    SQL("update pluviometres set codecontact = {contact}, usermaj = {user}, datemaj = now() where codepluviometre = {id}")
      .on("contact" -> contactCode.map(_.toInt), "user" -> user, "id" -> id).executeUpdate()
  }
}
