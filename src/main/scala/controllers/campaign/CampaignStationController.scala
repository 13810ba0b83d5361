package controllers.campaign

import javax.inject.Inject

import fr.aquasys.daeau.campaign.domain.input.{CampaignInput, CampaignStationInput}
import fr.aquasys.daeau.campaign.itf.CampaignStationDao
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.StationTypeUtil.{HYDROMETRY, _}
import play.api.libs.json.{JsError, JsValue, Json}

class CampaignStationController @Inject()(campaignStationDao: CampaignStationDao,
                                          logUtil: LogUtil) {

  /**
    * @param message          Json with the type of station (piezometer, pluviometer, etc.) and the user
    * @param headers          message headers
    * @return all campaign stations of this station type
    */
  def getAll(message: JsValue, headers: Map[String, Any],
             module: String, user: String): String = {
    // The station type arrives as a Long and is narrowed with toInt, so a value outside the Int
    // range wraps before it is matched.
    message.validate[(Long, String)](CampaignInput.stationTypeAndUserRead).fold(
      error => {
        logUtil.error("Error validate Json to getAll campaignStations : \n" + JsError.toJson(error).toString())
        // A validation failure is answered with {"error":500} as a string, not an exception. The
        // details go only to the log.
        Json.obj("error" -> 500).toString
      },
      stationTypeAndUser => {
        // Only these five types are matched. Any other type throws a MatchError instead of
        // returning the error JSON.
        StationType(stationTypeAndUser._1.toInt) match {
          case PIEZOMETRY => Json.toJson(campaignStationDao.getAllCampaignPiezometer(stationTypeAndUser._2)).toString
          case PLUVIOMETRY => Json.toJson(campaignStationDao.getAllCampaignPluviometer(stationTypeAndUser._2)).toString
          case QUALITY => Json.toJson(campaignStationDao.getAllCampaignQualitometer(stationTypeAndUser._2)).toString
          case HYDROMETRY => Json.toJson(campaignStationDao.getAllCampaignHydrometer(stationTypeAndUser._2)).toString
          case INSTALLATION => Json.toJson(campaignStationDao.getAllCampaignInstallation(stationTypeAndUser._2)).toString
        }
      }
    )
  }

  /**
    * @param message          Json with the type of station, the id of the campaign and the user
    * @param headers          message headers
    * @return the campaign stations
    */
  def get(message: JsValue, headers: Map[String, Any],
          module: String, user: String): String = {
    // The campaign id is read as a Double, and it is passed to the dao unchanged.
    message.validate[(Long, Double, String)](CampaignInput.stationTypeAndIdAndUserRead).fold(
      error => {
        logUtil.error("Error validate Json to get campaignStations : \n" + JsError.toJson(error).toString())
        Json.obj("error" -> 500).toString
      },
      stationTypeAndId => {
        // Type 3 is handled outside the match below. Codes other than 1, 2, 3, 4 and 7 throw a
        // MatchError.
        if(stationTypeAndId._1 == 3) {
          Json.toJson(campaignStationDao.getCampaignQualitometer(stationTypeAndId._2, stationTypeAndId._3)).toString
        } else {
          Json.toJson(
            stationTypeAndId._1 match {
              case 1 => campaignStationDao.getCampaignPiezometer(stationTypeAndId._2, stationTypeAndId._3)
              case 2 => campaignStationDao.getCampaignPluviometer(stationTypeAndId._2, stationTypeAndId._3)
              case 4 => campaignStationDao.getCampaignHydrometer(stationTypeAndId._2, stationTypeAndId._3)
              case 7 => campaignStationDao.getCampaignInstallation(stationTypeAndId._2, stationTypeAndId._3)
            }
          ).toString
        }
      }
    )
  }

  /**
    * Replace the stations of a campaign
    *
    * @param message          Json with the id of the campaign, the station type and the stations
    * @param headers          message headers
    * @return the result of the update and the id of the campaign
    */
  def insert(message: JsValue, headers: Map[String, Any],
             module: String, user: String): String = {
    message.validate(CampaignStationInput.insertRead).fold(
      error => {
        logUtil.error("Error validate Json to insert campaignStations : \n" + JsError.toJson(error).toString())
        Json.obj("error" -> 500).toString
      },
      paramsCampaignStation => {
        // The second to fourth fields of the parsed input are passed, in order, to the dao.
        val resInsert = campaignStationDao.updateAll(
          paramsCampaignStation._2,
          paramsCampaignStation._3,
          paramsCampaignStation._4)
        // The campaign id is echoed back next to the dao result.
        Json.obj(
          "insert" -> resInsert,
          "id" -> paramsCampaignStation._2
        ).toString
      }
    )
  }

  /**
    * Delete the stations of a campaign
    *
    * @param message          Json with the id of the campaign
    * @param headers          message headers
    * @return the result of the deletion
    */
  def delete(message: JsValue, headers: Map[String, Any],
             module: String, user: String): String = {
    message.validate[Double](CampaignInput.idRead).fold(
      error => {
        logUtil.error("Error validate Json to delete campaignStations : \n" + JsError.toJson(error).toString())
        Json.obj("error" -> 500).toString
      },
      campaignId => {
        // The dao result is serialised as is, without wrapping it in an object.
        Json.toJson(campaignStationDao.deleteAll(campaignId)).toString
      }
    )
  }

  // Links the operations of the campaign with the given id
  def linkStation(message: JsValue, headers: Map[String, Any],
                  module: String, user: String): String = {
    message.validate[Double](CampaignInput.idRead).fold(
      error => {
        logUtil.error(s"Error validate Json to link operation :\n${JsError.toJson(error).toString}")
        Json.obj("error" -> 500).toString
      },
      id => {
        val resLink = campaignStationDao.linkOperation(id)

        // The link result is wrapped under the key "update".
        Json.obj(
          "update" -> resLink
        ).toString
      }
    )
  }
}
