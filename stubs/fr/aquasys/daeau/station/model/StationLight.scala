// Stand-in for the maker's shared library: the few fields of a station that situation maps show, written from its callers in this project.
package fr.aquasys.daeau.station.model

import play.api.libs.json.{Json, OFormat}

case class StationLight(id: Int, code: Option[String], name: Option[String], city: Option[String], townCode: Option[String],
                        x: Option[Double], y: Option[Double], projection: Option[Int])

object StationLight {
  implicit val format: OFormat[StationLight] = Json.format[StationLight]
}
