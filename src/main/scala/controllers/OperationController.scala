/*
 * Serves operation lookups over OperationDao and answers each message with a JSON string. A single
 * operation is keyed by an integer id and a numeric code read from the message. List requests
 * return every operation, or only those matching a set of ids. Invalid input becomes an object
 * with error 400.
 */
package controllers

import javax.inject.Inject

import dao.searchAnalysis.itf.{OperationDao, SampleDao}
import fr.aquasys.rabbitmq.api.LogUtil
import fr.aquasys.utils.CommonReadUtil
import play.api.libs.functional.syntax._
import play.api.libs.json._

class OperationController @Inject() (implicit operationDao : OperationDao,
                                     sampleDao : SampleDao, logUtil: fr.aquasys.rabbitmq.util.LogUtil) {
  /**
   * Both fields are required, so {"id": 3, "code": 1024} gives (3, 1024.0), while a missing or
   * non-numeric field fails validation.
   */
  val operationReads: Reads[(Int, Double)] = (
    (JsPath \ "id").read[Int] and
    (JsPath \ "code").read[Double]
  ).tupled

  def getOperation(message : JsValue, headers: Map[String, Any], module : String, user : String) : String = {
    message.validate(operationReads).fold(
        error => {
          LogUtil.error("Error validate Json to get operation :\n" + JsError.toJson(error).toString())
          Json.obj("error" -> 400).toString()
        },
        operation => {
          val result = operationDao.find(operation._1, operation._2)

          if(result.isDefined){
            LogUtil.info("Operation " + operation._1 + " found for station " + operation._2)

            Json.toJson(result.get).toString()
          } else {
            LogUtil.error("Operation " + operation._1 + " not found " +  operation._2)
            Json.obj("error" -> 404).toString()
          }
        }
    )
  }

  def getAll(message : JsValue, headers: Map[String, Any], module : String, user : String) : String = {
    val result = operationDao.getAll()

    Json.toJson(result).toString
  }

  def getAllWithIds(message : JsValue, headers: Map[String, Any], module : String, user : String) : String = {
    message.validate(CommonReadUtil.idsRead).fold(
      error => {
        LogUtil.error("Error validate Json to get station ids :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      ids => {
        // Each id is widened to Double before being passed as the filter to OperationDao.getAll.
        Json.toJson(operationDao.getAll(ids.map(_.toDouble))).toString()
      })
  }
}
