// Stand-in for the maker's shared library: the contact sent to create a station's contact, written from its callers in this project.
package fr.aquasys.daeau.referentials.contact.input

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.OFormat

case class ContactInput(name: String,
                        address: Option[String] = None,
                        postalCode: Option[String] = None,
                        city: Option[String] = None,
                        phone: Option[String] = None,
                        mobile: Option[String] = None,
                        email: Option[String] = None,
                        comment: Option[String] = None)

object ContactInput {
  implicit val format: OFormat[ContactInput] = Jsonx.formatCaseClass[ContactInput]
}
