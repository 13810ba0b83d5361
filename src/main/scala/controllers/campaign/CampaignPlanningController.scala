package controllers.campaign

import javax.inject.Inject

import fr.aquasys.daeau.campaign.itf.CampaignPlanningDao
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.{JsError, JsValue, Json}
import fr.aquasys.daeau.campaign.domain.input.CampaignPlanInput

class CampaignPlanningController @Inject() (campaignPlanningDao: CampaignPlanningDao, logUtil: LogUtil) {

  /**
    * Return the list of all plannings associated with a campaign.
    *
    * @param message Encapsulate campaign's identifier
    * @return String Json representation of campaign's plannings
    */
  def get(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    message.validate(CampaignPlanInput.idRead).fold(
      error => {
        logUtil.error(s"Error validate Json to get campaign plannings: \n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      id => {
        Json.toJson(campaignPlanningDao.getAll(id)).toString
      }
    )
  }

  /**
    * Update all linked plannings in a campaign.
    *
    * @param message Contains campaign's identifier and a list of new plannings to link
    * @return String Result of insertion
    */
  def insert(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    // Invalid input yields {"error":400} as text and nothing is thrown, so callers test for the
    // "error" key.
    message.validate(CampaignPlanInput.insertRead).fold(
      error => {
        logUtil.error(s"Error validate Json to insert campaign plannins : \n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      campaignAndPlannings => {
        // The first tuple element is the campaign identifier and the second holds the new
        // plannings to link.
        val result = campaignPlanningDao.updateAll(campaignAndPlannings._1, campaignAndPlannings._2)
        // The result is wrapped under "insert" to match the parameter controller's reply.
        Json.obj("insert" -> Json.toJson(result)).toString
      }
    )
  }
}
