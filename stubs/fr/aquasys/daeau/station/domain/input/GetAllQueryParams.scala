// Stand-in for the maker's shared library: the options of a station list request, written from its callers in this project.
package fr.aquasys.daeau.station.domain.input

import play.api.libs.json.{Json, OFormat}

/** lightMode: answer light objects. */
case class GetAllQueryParams(lightMode: Option[Boolean] = None)

object GetAllQueryParams {
  implicit val format: OFormat[GetAllQueryParams] = Json.format[GetAllQueryParams]
}
