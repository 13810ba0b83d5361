// Stand-in for the maker's shared library: a campaign as messages give it and the readers of the campaign messages, written from its callers in this project.
package fr.aquasys.daeau.campaign.domain.input

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._

case class CampaignInput(name: String,
                         campaignType: Option[Int] = None,
                         startDate: Option[DateTime] = None,
                         endDate: Option[DateTime] = None,
                         status: Option[Int] = None,
                         contactCode: Option[Int] = None,
                         comment: Option[String] = None)

object CampaignInput {
  implicit val dateFormat: Format[DateTime] = DateTimeFormatUtil.datetimeFormat
  implicit val format: Format[CampaignInput] = Jsonx.formatCaseClass[CampaignInput]

  private val stationType = (JsPath \ "stationType").read[Long]
  private val id = (JsPath \ "id").read[Double]
  private val user = (JsPath \ "user").read[String]
  private val campaign = (JsPath \ "campaign").read[CampaignInput]

  /** {"id": 1} */
  val idRead: Reads[Double] = id
  /** {"stationType": 1, "user": "login"} */
  val stationTypeAndUserRead: Reads[(Long, String)] = (stationType and user).tupled
  /** {"id": 1, "user": "login"} */
  val idAndUserRead: Reads[(Double, String)] = (id and user).tupled
  /** {"stationType": 1, "id": 1, "user": "login"} */
  val stationTypeAndIdAndUserRead: Reads[(Long, Double, String)] = (stationType and id and user).tupled
  /** {"stationType": 1, "id": 1} */
  val stationTypeAndIdRead: Reads[(Long, Double)] = (stationType and id).tupled
  /** {"stationType": 1, "campaign": {...}, "user": "login"} */
  val campaignAndStationTypeAndUserRead: Reads[(Long, CampaignInput, String)] = (stationType and campaign and user).tupled
  /** {"id": 1, "campaign": {...}, "user": "login"} */
  val campaignAndIdAndUserRead: Reads[(Double, CampaignInput, String)] = (id and campaign and user).tupled
}
