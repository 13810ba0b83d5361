// Stand-in for the maker's shared library: a whole quality campaign (campaign, stations, parameters, plannings) in one message, written from its callers in this project.
package fr.aquasys.daeau.campaign.domain.input

import play.api.libs.functional.syntax._
import play.api.libs.json._

case class QualityCampaignInput(campaign: CampaignInput,
                                stations: Seq[CampaignStationInput],
                                parameters: Seq[CampaignParameterInput],
                                plannings: Seq[CampaignPlanInput])

object QualityCampaignInput {
  /** {"campaign": {...}, "stations": [...], "parameters": [...], "plannings": [...]}; missing lists are empty. */
  implicit val formatCampaign: Reads[QualityCampaignInput] = (
    (JsPath \ "campaign").read[CampaignInput] and
      (JsPath \ "stations").readWithDefault[Seq[CampaignStationInput]](Nil) and
      (JsPath \ "parameters").readWithDefault[Seq[CampaignParameterInput]](Nil) and
      (JsPath \ "plannings").readWithDefault[Seq[CampaignPlanInput]](Nil)
    )(QualityCampaignInput.apply _)

  /** The same object with the campaign's "id" beside its fields. */
  val updateRead: Reads[(Double, QualityCampaignInput)] = ((JsPath \ "id").read[Double] and formatCampaign).tupled
}
