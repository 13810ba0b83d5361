// Stand-in for the maker's shared library: a station named by its code in a message, written from its callers in this project.
package fr.aquasys.daeau.quality.domain

import play.api.libs.json.{JsPath, Reads}

case class Station(code: String)

object Station {
  /** {"code": "..."} */
  implicit val reads: Reads[Station] = (JsPath \ "code").read[String].map(Station(_))
}
