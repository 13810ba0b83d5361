// Stand-in for the maker's shared library: a station of a campaign as messages give it, written from its callers in this project.
package fr.aquasys.daeau.campaign.domain.input

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.functional.syntax._
import play.api.libs.json._

case class CampaignStationInput(stationId: Double, visitOrder: Option[Int] = None)

object CampaignStationInput {
  implicit val format: Format[CampaignStationInput] = Jsonx.formatCaseClass[CampaignStationInput]

  /** {"stationType": 1, "id": campaign id, "stations": [...], "user": "login"} */
  val insertRead: Reads[(Long, Double, Seq[CampaignStationInput], String)] = (
    (JsPath \ "stationType").read[Long] and
      (JsPath \ "id").read[Double] and
      (JsPath \ "stations").read[Seq[CampaignStationInput]] and
      (JsPath \ "user").read[String]
    ).tupled
}
