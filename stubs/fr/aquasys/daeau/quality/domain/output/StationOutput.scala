// Stand-in for the maker's shared library: a station as lists by area answer it, written from its callers in this project.
package fr.aquasys.daeau.quality.domain.output

import fr.aquasys.daeau.piezometry.model.Piezometer
import fr.aquasys.utils.StationTypeUtil
import play.api.libs.json.{Json, OWrites}

case class StationOutput(id: Int, code: Option[String], name: Option[String], stationType: String, townCode: Option[String],
                         x: Option[Double], y: Option[Double], projection: Option[Int])

object StationOutput {
  def toStationOutput(p: Piezometer): StationOutput =
    StationOutput(p.id, p.code, p.name, StationTypeUtil.PIEZOMETRY.name, p.townCode, p.x, p.y, p.projection)

  implicit val writes: OWrites[StationOutput] = Json.writes[StationOutput]
}
