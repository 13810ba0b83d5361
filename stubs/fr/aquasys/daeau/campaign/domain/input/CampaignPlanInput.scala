// Stand-in for the maker's shared library: a planning (a period) of a campaign, written from its callers in this project.
package fr.aquasys.daeau.campaign.domain.input

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._

/** id: absent for a new planning. */
case class CampaignPlanInput(id: Option[Long], startDate: DateTime, endDate: DateTime, comment: Option[String] = None)

object CampaignPlanInput {
  implicit val dateFormat: Format[DateTime] = DateTimeFormatUtil.datetimeFormat
  implicit val format: Format[CampaignPlanInput] = Jsonx.formatCaseClass[CampaignPlanInput]

  val parser: RowParser[CampaignPlanInput] =
    get[Long]("id") ~ get[DateTime]("datedebut") ~ get[DateTime]("datefin") ~ get[Option[String]]("commentaire") map {
      case id ~ start ~ end ~ comment => CampaignPlanInput(Some(id), start, end, comment)
    }

  /** {"id": campaign id} */
  val idRead: Reads[Double] = (JsPath \ "id").read[Double]

  /** {"id": campaign id, "plannings": [...]} */
  val insertRead: Reads[(Double, Seq[CampaignPlanInput])] = (
    (JsPath \ "id").read[Double] and
      (JsPath \ "plannings").read[Seq[CampaignPlanInput]]
    ).tupled
}
