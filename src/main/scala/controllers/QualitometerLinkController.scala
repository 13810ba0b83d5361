/*
 * Exposes qualitometer links through message handlers that return JSON strings. Lookups by one key
 * expect the message to be a bare JSON string and pass it to QualitometerLinkDao, answering error
 * 400 otherwise. The list handlers do not read the message and serialize either all links or the
 * ESU station outputs.
 */
package controllers

import com.google.inject.Inject
import dao.qualitometer.itf.QualitometerLinkDao
import domain.output.StationEsuOutput
import fr.aquasys.rabbitmq.util.LogUtil
import model.QualitometerLink.{qualitometerLinkWrites, qualitomterLinkReads}
import play.api.libs.json.{JsError, JsSuccess, JsValue, Json}

class QualitometerLinkController @Inject() (implicit qualitometerLinkDao : QualitometerLinkDao, logUtil: LogUtil) {

  def getQualitometerLink(message : JsValue, headers: Map[String, Any], module : String, user : String) : String = {
    message.validate[String] match {
      case success: JsSuccess[String] =>
        // The DAO result is serialized as is, so unlike the nature and operation lookups there is
        // no 404 branch here.
        val result = qualitometerLinkDao.get(success.get)
        Json.toJson(result).toString
      case error : JsError =>
        logUtil.error("Error validate Json to get qualitometer link :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
    }
  }

  def getQualitometerLinkStations(message : JsValue, headers: Map[String, Any], module : String, user : String) : String = {
    // Same shape as getQualitometerLink, but the key is passed to getStations instead.
    message.validate[String] match {
      case success: JsSuccess[String] =>
        val result = qualitometerLinkDao.getStations(success.get)
        Json.toJson(result).toString
      case error : JsError =>
        logUtil.error("Error validate Json to get station link :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
    }
  }

  def getQualitometerLinks(message : JsValue, headers: Map[String, Any], module : String, user : String) : String = {
    val links = qualitometerLinkDao.getAll()

    Json.toJson(links).toString
  }

  def getStationsESU(message : JsValue, headers: Map[String, Any], module : String, user : String) : String = {
    val stations: Seq[StationEsuOutput] = qualitometerLinkDao.getStationsESU()

    Json.toJson(stations).toString
  }
}
