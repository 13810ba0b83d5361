/*
 * Serves campaign and visit requests that arrive as a JSON message plus headers, module and user,
 * and answers each one with a JSON string. Every handler runs `validate` with a `Reads` from
 * `CampaignInput`, `QualityCampaignInput` or one declared in this class, then folds the result. On
 * success it calls `CampaignDao` or `VisitDao` and serialises what comes back. On failure it
 * either logs and returns `{"error":500}` or delegates to `ErrorUtil.getJsonError`. The class
 * holds no mutable state, only the injected collaborators and immutable readers.
 */
package controllers.campaign

import javax.inject.Inject

import fr.aquasys.daeau.campaign.domain.CampaignQueryParams
import fr.aquasys.daeau.campaign.domain.input.{CampaignInput, QualityCampaignInput}
import fr.aquasys.daeau.campaign.itf.{CampaignDao, VisitDao}
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import play.api.libs.functional.syntax._
import play.api.libs.json._

/**
 * The whole constructor parameter list is implicit, so the two DAOs and `logUtil` are also
 * implicit values inside this class.
 */
class CampaignController  @Inject()(implicit campaignDao: CampaignDao,
                                    logUtil: LogUtil,
                                    visitDao: VisitDao) {

  def getAll(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    // The user comes from the message body. The `user` bound in the pattern below shadows the
    // method parameter, which is never used here.
    message.validate[(Long, String)](CampaignInput.stationTypeAndUserRead).fold(
      valid = {
        case (stationType, user) => Json.toJson(campaignDao.getAll(stationType, user)).toString()
      },
      invalid = {
        error =>
          logUtil.error("Error validate Json to getAll campaign :\n" + JsError.toJson(error).toString())
          // A validation failure does not throw. The caller always receives a string, and here it
          // is the object `{"error":500}`.
          Json.obj("error" -> 500).toString()
      }
    )
  }

  def get(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate[(Double, String)](CampaignInput.idAndUserRead).fold(
      valid = {
        // An absent campaign is logged and answered with `{"error":404}`, unlike the 500 reply
        // used for malformed input.
        case (id, user) => campaignDao.get(id, user) match {
          case Some(camp) => Json.toJson(camp).toString()
          case None =>
            logUtil.error("Can't find campaign with id: " + id)
            Json.obj("error" -> 404).toString
        }
      },
      invalid = {
        error =>
          logUtil.error("Error validate Json to get campaign :\n" + JsError.toJson(error).toString())
          Json.obj("error" -> 500).toString()
      }
    )
  }

  def getByStation(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate[(Long, Double, String)](CampaignInput.stationTypeAndIdAndUserRead).fold(
      valid = {
        // The validated order is (stationType, stationId, user), but the DAO takes stationId
        // first, so the two numbers are swapped on purpose in this call.
        case (stationType, stationId, user) => Json.toJson(campaignDao.getByStation(stationId, stationType, user)).toString()
      },
      invalid = {
        error =>
          logUtil.error("Error validate Json to get campaign :\n" + JsError.toJson(error).toString())
          Json.obj("error" -> 500).toString()
      }
    )
  }

  def insert(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate[(Long, CampaignInput, String)](CampaignInput.campaignAndStationTypeAndUserRead).fold(
      valid = {
        case (stationType, campaign, user) =>
          // The DAO returns a pair of the new id and an insert result. Both go into the reply, for
          // example `{"insert":1,"id":42}` when the DAO returns (42, 1).
          val (id, res) = campaignDao.insert(stationType, campaign, user)
          Json.obj("insert" -> res, "id" -> id).toString()
      },
      invalid = {
        error =>
          logUtil.error("Error validate Json to insert campaign :\n" + JsError.toJson(error).toString())
          Json.obj("error" -> 500).toString()
      }
    )
  }

  def insertQuality(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate[QualityCampaignInput](QualityCampaignInput.formatCampaign).fold(
      valid = campaign => {
        // Unlike `insert`, the user here is the method parameter, because `formatCampaign` reads
        // only the campaign body.
        val (id, res) = campaignDao.insertQuality(campaign, user)
        Json.obj("insert" -> res, "id" -> id).toString()
      },
      invalid = {
        error =>
          logUtil.error("Error validate Json to insert quality campaign :\n" + JsError.toJson(error).toString())
          Json.obj("error" -> 500).toString()
      }
    )
  }

  def update(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate[(Double, CampaignInput, String)](CampaignInput.campaignAndIdAndUserRead).fold(
      valid = {
        case (id, campaign, user) =>
          Json.obj("update" -> campaignDao.update(id, campaign, user)).toString()
      },
      invalid = {
        error =>
          logUtil.error("Error validate Json to update campaign :\n" + JsError.toJson(error).toString())
          Json.obj("error" -> 500).toString()
      }
    )
  }

  def updateQuality(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate[(Double, QualityCampaignInput)](QualityCampaignInput.updateRead).fold(
      valid = {
        // The id comes from the message, but the user is the method parameter, as `updateQuality`
        // reads only the id and campaign.
        case (id, campaign) => Json.obj("update" -> campaignDao.updateQuality(id, campaign, user)).toString()
      },
      invalid = {
        error =>
          logUtil.error("Error validate Json to update quality campaign :\n" + JsError.toJson(error).toString())
          Json.obj("error" -> 500).toString()
      }
    )
  }

  def delete(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    // `idRead` yields a `Double`, so campaign ids throughout this controller travel as `Double`,
    // except in the visit readers below.
    message.validate[Double](CampaignInput.idRead).fold(
      valid = id =>
        Json.obj("delete" -> campaignDao.delete(id)).toString(),
      invalid = {
        error =>
          logUtil.error("Error validate Json to delete campaign :\n" + JsError.toJson(error).toString())
          Json.obj("error" -> 500).toString()
      }
    )
  }

  def getCampaignsProgress(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate[(Long, String)](CampaignInput.stationTypeAndUserRead).fold(
      valid = {
        case (stationType, user) => {
          // Only the station type codes 1, 2, 3, 4 and 7 are matched. Any other value raises a
          // `scala.MatchError` from this method rather than reaching the `invalid` branch.
          val campaignsProgress = stationType match {
            // The station type is forwarded to the DAO alongside the user, even though the method
            // chosen already depends on it.
            case 1 => campaignDao.piezometryCampaignsProgression(stationType,  user)
            case 2 => campaignDao.pluviometryCampaignsProgression(stationType,  user)
            case 3 => campaignDao.qualityCampaignsProgression(stationType,  user)
            case 4 => campaignDao.hydrometryCampaignsProgression(stationType,  user)
            case 7 => campaignDao.installationCampaignsProgression(stationType,  user)
          }
          Json.toJson(campaignsProgress).toString()
        }
      },
      invalid = {
        error =>
          logUtil.error("Error validate Json to get campaign progression :\n" + JsError.toJson(error).toString())
          Json.obj("error" -> 500).toString()
      }
    )
  }

  def getCampaignProgress(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(Long, Double)](CampaignInput.stationTypeAndIdRead).fold(
      valid =
        campaignAndDevice => {
          // The integer literals match the `Long` first element of the tuple. For example, a
          // validated (3, 12.0) calls `qualityCampaignProgression(12.0)`. A code outside 1, 2, 3,
          // 4 and 7 raises `MatchError`, as in `getCampaignsProgress`.
          val output = campaignAndDevice match {
            case (1, id) => campaignDao.piezometryCampaignProgression(id)
            case (2, id) => campaignDao.pluviometryCampaignProgression(id)
            case (3, id) => campaignDao.qualityCampaignProgression(id)
            case (4, id) => campaignDao.hydrometryCampaignProgression(id)
            case (7, id) => campaignDao.installationCampaignProgression(id)
          }
          // The reply is whatever the chosen DAO method returns, serialised with its implicit
          // `Writes`. No user filtering happens here.
          Json.toJson(output).toString
        },
      invalid =
        error => {
          logUtil.error("Error validate Json to get campaign progression :\n" + JsError.toJson(error).toString())
          Json.obj("error" -> 500).toString()
        }
    )
  }

  def getQualityFollowUp(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate[Double](CampaignInput.idRead).fold(
      valid = {
        id => Json.toJson(campaignDao.qualityFollowUp(id)).toString()
      },
      invalid = {
        error =>
          logUtil.error("Error validate Json to get quality follow up :\n" + JsError.toJson(error).toString())
          Json.obj("error" -> 500).toString()
      }
    )
  }

  /**
   * Both fields are required. A missing or non-numeric `campaignId`, or a `planningId` that is not
   * a whole number, makes validation fail.
   */
  val readCampaignAndPlan = (
    (JsPath \ "campaignId").read[Double] and
      (JsPath \ "planningId").read[Long]
    ).tupled

  def getPlanningFollowUp(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate[(Double, Long)](readCampaignAndPlan).fold(
      valid = {
        case (campaignId, planningId) =>
          Json.toJson(campaignDao.planningFollowUp(campaignId, planningId)).toString()
      },
      invalid = {
        error =>
          logUtil.error("Error validate Json to get quality follow up :\n" + JsError.toJson(error).toString())
          Json.obj("error" -> 500).toString()
      }
    )
  }

  /**
   * This reader takes the campaign id as `Long`, whereas `CampaignInput.idRead` yields a `Double`.
   */
  val idCampaign: Reads[Long] = (JsPath \ "idCampaign").read[Long]

  def getCampaignVisits(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(Long)](idCampaign).fold(
      valid = {
        // The lambda parameter shadows the `idCampaign` reader field.
        idCampaign =>
          Json.toJson(visitDao.getCampaignVisits(idCampaign)).toString()
      },
      invalid = {
        // Only the fixed message is passed to `ErrorUtil.getJsonError`. The `JsError` details are
        // dropped.
        error => ErrorUtil.getJsonError(logUtil,"Can't validate id from path.")
      }
    )
  }

  /**
   * Both ids are mandatory whole numbers, read in the order installation then campaign.
   */
  val idInstallationAndCampaign: Reads[(Long, Long)] = (
    (JsPath \ "idInstallation").read[Long] and
      (JsPath \ "idCampaign").read[Long]
    ).tupled

  def deleteVisit(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(Long, Long)](idInstallationAndCampaign).fold(
      valid = {
        // The DAO call takes the campaign id first and the installation id second, the reverse of
        // the tuple order.
        case (idInstallation, idCampaign) => Json.obj("delete" -> visitDao.deleteVisit(idCampaign, idInstallation)).toString()
      },
      invalid = {
        error => ErrorUtil.getJsonError(logUtil, "Can't validate idinstallation and/or idCampaign from path.")
      }
    )
  }

  /**
   * `queryParams` may be absent or null, which gives `None`. A present but malformed value still
   * fails validation. `user` is required.
   */
  val queryParamsReader: Reads[(Option[CampaignQueryParams], String)] = (
    (JsPath \ "queryParams").readNullable[CampaignQueryParams] and
      (JsPath \ "user").read[String]
    ).tupled

  def getCampaignsActions(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // The validated user shadows the method's `user` parameter and is the one passed to the DAO.
    message.validate[(Option[CampaignQueryParams], String)](queryParamsReader).fold(
      valid = {
        case(param, user) =>
          Json.toJson(campaignDao.getCampaignsActions(param, user)).toString()
      },
      invalid = {
        error => ErrorUtil.getJsonError(logUtil, "Can't validate queryParams from path.")
      }
    )
  }

  def getInstallationCampaigns(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // This shares `queryParamsReader` with `getCampaignsActions`, so both endpoints accept the
    // same message shape and differ only in the DAO query.
    message.validate[(Option[CampaignQueryParams], String)](queryParamsReader).fold(
      valid = {
        case(param, user) =>
          Json.toJson(campaignDao.getInstallationCampaigns(param, user)).toString()
      },
      invalid = {
        error => ErrorUtil.getJsonError(logUtil, "Can't validate queryParams from path.")
      }
    )
  }

  def unlinkOperation(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate[Double](CampaignInput.idRead).fold(
      valid = { id =>
        // The unlink result is reported under the key "update", for example `{"update":3}` if the
        // DAO returns 3.
        val resUnlink = campaignDao.unlinkOperations(id)
        Json.obj("update" -> resUnlink).toString()
      },
      invalid = { error =>
        logUtil.error("Error validate Json to unlink operation :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 500).toString()
      }
    )
  }

}
