// Stand-in for the maker's shared library: installations data access (table installations), written from its callers in this project.
package fr.aquasys.daeau.installation.itf

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormInstallationDao])
trait InstallationDao {
  /** Points the installation at a contact; answers the rows updated. */
  def updateContact(user: String, id: Int, contactCode: Option[Int]): Int
}

class AnormInstallationDao @Inject()(implicit database: Database) extends InstallationDao {
  override def updateContact(user: String, id: Int, contactCode: Option[Int]): Int = database.withConnection { implicit c =>
    SQL("update installations set codecontact = {contact}, usermaj = {user}, datemaj = now() where id = {id}")
      .on("contact" -> contactCode, "user" -> user, "id" -> id).executeUpdate()
  }
}
