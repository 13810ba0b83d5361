/*
 * Answers JSON request messages with the analyses of a station's samples, returned as a JSON
 * string. Each handler parses the message with one of the two Reads and looks up a qualitometer by
 * the numeric "code" converted to Int. If it is found, the handler finds samples and concatenates
 * each sample's analyses, passing the qualitometer's code along. Invalid JSON yields
 * {"error":400}.
 */
package controllers

import dao.searchAnalysis.itf.{SampleDao, AnalysisDao}
import fr.aquasys.daeau.quality.itf.QualitometerDao
import fr.aquasys.rabbitmq.api.{Producer, LogUtil}
import play.api.libs.json._
import play.api.libs.functional.syntax._
import play.api.libs.json.Reads._
import play.api.libs.json.Writes._
import javax.inject.{Inject, Singleton}

@Singleton
class SearchAnalysisController @Inject() (analysisDao: AnalysisDao,
                                          sampleDao: SampleDao,
                                          qualitometerDao: QualitometerDao) extends Producer {
  /**
   * Expects {"id": Int, "code": number}; "code" is read as a Double and later truncated by toInt.
   */
  val operationReads: Reads[(Int, Double)] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "code").read[Double]
    ).tupled
  val operationGroupReads: Reads[(Seq[Int], Double)] = (
    (JsPath \ "ids").read[Seq[Int]] and
      (JsPath \ "code").read[Double]
    ).tupled
  def searchAnalysisOfOperation(message : JsValue, headers : Map[String,Any], module : String, user : String): String = {
    val result = message.validate(operationReads)
    result match {
      case x: JsSuccess[(Int, Double)] => {
        // The station comes from "code", not "id"; for example 12.7 becomes station 12.
        val idStation = x.get._2.toInt
        val qualito = qualitometerDao.get(idStation)
        qualito match {
          case Some(qualitometer) =>  LogUtil.info("Qualitometer with id " +  qualitometer.id +" found research analysis ")
          val bssCode = qualitometer.code
          // Samples are matched on the id and the untruncated Double code, and each sample's
          // analyses are appended in sample order.
          val returnValue = sampleDao.find(x.get._1, x.get._2).flatMap(s => analysisDao.findBySample(s.id, x.get._2,bssCode))
          Json.toJson(returnValue).toString()
          // Unlike the group handler, a missing station answers with a 404 object rather than an
          // empty array.
          case None => LogUtil.info("No Qualitometer found for id " +  x.get._2 +" on research analysis ")
            Json.obj(
              "error" -> 404
            ).toString()
        }
      }
      // The detailed validation errors go only to the log; the caller gets the bare 400 code.
      case err: JsError => {
        LogUtil.error("Error validate Json to get operation :\n" + JsError.toJson(err).toString())
        Json.obj(
          "error" -> 400
        ).toString()
      }
    }
  }
  def getAllAnalyseByGroupOperation(message: JsValue, headers: Map[String,Any], module : String, user : String): String = {
    message.validate(operationGroupReads).fold(
      error => {
        LogUtil.error("Error validate Json to get all analysis :\n" + JsError.toJson(error).toString())
        Json.obj(
          "error" -> 400
        ).toString
      },
      e => {
        val returnValue = {
          val (ids, idStation) = e
          val qualito = qualitometerDao.get(idStation.toInt)
          qualito match {
            case Some(qualito) => {
              val bssCode = qualito.code
              sampleDao.getAllByOperationGroup(ids, idStation)
                .flatMap(sample => analysisDao.findBySample(sample.id, idStation, bssCode))
            }
            // A missing station serializes as "[]", so callers cannot tell it from a station
            // without analyses.
            case None => {
              LogUtil.info("No Qualitometer found for id " + idStation + " on research analysis ")
              Seq()
            }
          }
        }
        Json.toJson(returnValue).toString()
      }
    )
  }
}
