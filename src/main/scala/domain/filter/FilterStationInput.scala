/*
 * Holds a station filter request (a login and optional module names) decoded from JSON.
 */
package domain.filter

import play.api.libs.json.{Json, Reads}

case class FilterStationInput
(
  login: String,
  module: Option[Seq[String]]
)
object FilterStationInput{
  /**
   * Macro-built reader: a missing or null "module" field becomes None, but "login" is required.
   */
  implicit val filterStationReads: Reads[FilterStationInput] = Json.reads[FilterStationInput]
}
