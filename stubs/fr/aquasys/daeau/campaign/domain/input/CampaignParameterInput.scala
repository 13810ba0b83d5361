// Stand-in for the maker's shared library: a parameter to analyse in a campaign, written from its callers in this project.
package fr.aquasys.daeau.campaign.domain.input

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.functional.syntax._
import play.api.libs.json._

case class CampaignParameterInput(parameterCode: String, unitCode: Option[String] = None, fractionCode: Option[String] = None)

object CampaignParameterInput {
  implicit val format: Format[CampaignParameterInput] = Jsonx.formatCaseClass[CampaignParameterInput]

  val parser: RowParser[CampaignParameterInput] =
    get[String]("codeparametre") ~ get[Option[String]]("codeunite") ~ get[Option[String]]("codefraction") map {
      case parameter ~ unit ~ fraction => CampaignParameterInput(parameter, unit, fraction)
    }

  /** {"id": campaign id, "parameters": [...]} */
  val insertRead: Reads[(Double, Seq[CampaignParameterInput])] = (
    (JsPath \ "id").read[Double] and
      (JsPath \ "parameters").read[Seq[CampaignParameterInput]]
    ).tupled
}
