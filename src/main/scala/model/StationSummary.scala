package model

import play.api.libs.json.{Json, OWrites}

/** A station of any type, reduced to what a list shows: its id, code, name and type. */
case class StationSummary(id: Int, code: Option[String], name: Option[String], stationType: String)

object StationSummary {
  implicit val writes: OWrites[StationSummary] = Json.writes[StationSummary]
}
