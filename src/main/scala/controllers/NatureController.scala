/*
 * Serves nature lookups for message handlers: each method takes a parsed JSON message and returns
 * a JSON string, either the serialized data from NatureDao or an object whose error field holds an
 * HTTP-style status code.
 */
package controllers

import javax.inject.Inject

import dao.nature.itf.NatureDao
import fr.aquasys.rabbitmq.api.LogUtil
import model.Nature.{natureReads, natureWrites}
import play.api.libs.json._

class NatureController @Inject() (implicit natureDao: NatureDao) {

  def getNature(message : JsValue, headers: Map[String, Any], module : String, user : String) : String = {
    // Only a bare JSON number validates here; a quoted id such as "12" falls to the 400 branch.
    message.validate[Int] match {
      case success: JsSuccess[Int] =>
        val result = natureDao.find(success.get)

        if(result.isDefined){
          Json.toJson(result.get).toString

        } else {
          LogUtil.error("Nature " + success.get + " not found")
          Json.obj("error" -> 404).toString
        }

      case error : JsError =>
        LogUtil.error("Error validate Json to get nature :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
    }
  }

  def getAll(message : JsValue, headers: Map[String, Any], module : String, user : String) : String = {
    val result = natureDao.getAll()

    Json.toJson(result).toString
  }
}
