package controllers.campaign

import javax.inject.Inject

import fr.aquasys.daeau.campaign.itf.CampaignParameterDao
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.{JsError, JsValue, Json}
import fr.aquasys.daeau.campaign.domain.input.CampaignInput
import fr.aquasys.daeau.campaign.domain.input.CampaignParameterInput

class CampaignParameterController @Inject() (campaignParameterDao: CampaignParameterDao, logUtil: LogUtil) {

  /**
    * Return the list of all parameters associated with a campaign.
    *
    * @param message Encapsulate campaign's identifier
    * @return String Json representation of campaign's parameters
    */
  def get(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    message.validate(CampaignInput.idRead).fold(
      error => {
        logUtil.error(s"Error validate Json to get campaign parameters: \n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      id => {
        Json.toJson(campaignParameterDao.getAll(id)).toString()
      }
    )
  }

  /**
    * Update all linked parameters in a campaign.
    *
    * @param message Contains campaign's identifier and a list of new parameters to link
    * @return String Result of insertion
    */
  def insert(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    // Failures come back as a JSON string with an "error" code rather than an exception, so
    // callers must check for that key.
    message.validate(CampaignParameterInput.insertRead).fold(
      error => {
        logUtil.error(s"Error validate Json to insert campaign parameter : \n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      campaignAndParameters => {
        // The first tuple element is the campaign identifier and the second is the list of new
        // parameters to link.
        val result = campaignParameterDao.updateAll(campaignAndParameters._1, campaignAndParameters._2)
        // The DAO result is nested under "insert", not returned at the top level.
        Json.obj("insert" -> Json.toJson(result)).toString
      }
    )
  }
}
