package model.input

import play.api.libs.json.{Json, OFormat}

/**
 * A contributor as the referential service answers it (ReferencialRouting.CONTRIBUTOR_READ_ID).
 */
case class Contributor(id: Int, name: Option[String])

object Contributor {
  implicit val format: OFormat[Contributor] = Json.format[Contributor]
}
