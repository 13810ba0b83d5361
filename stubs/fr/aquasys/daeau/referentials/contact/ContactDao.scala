// Stand-in for the maker's shared library: the contacts referential (table contacts), written from its callers in this project.
package fr.aquasys.daeau.referentials.contact

import anorm.SqlParser.scalar
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.contact.input.ContactInput
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormContactDao])
trait ContactDao {
  /** Inserts the contact; answers (rows inserted, the new contact's code). */
  def create(contact: ContactInput): (Int, Int)
}

class AnormContactDao @Inject()(implicit database: Database) extends ContactDao {
  override def create(contact: ContactInput): (Int, Int) = database.withTransaction { implicit c =>
    val code = SQL(
      """insert into contacts (nom, adresse, codepostal, ville, telephone, mobile, email, commentaire)
         values ({name}, {address}, {postalCode}, {city}, {phone}, {mobile}, {email}, {comment})
         returning code""")
      .on("name" -> contact.name, "address" -> contact.address, "postalCode" -> contact.postalCode,
        "city" -> contact.city, "phone" -> contact.phone, "mobile" -> contact.mobile,
        "email" -> contact.email, "comment" -> contact.comment)
      .as(scalar[Int].single)
    (1, code)
  }
}
