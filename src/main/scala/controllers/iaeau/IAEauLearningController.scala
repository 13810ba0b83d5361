package controllers.iaeau

import javax.inject.Inject

import dao.IAEauLearningDao
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import model.IAEauLearning
import play.api.libs.json.{JsPath, Json, Reads}
import play.api.libs.functional.syntax._
import play.api.libs.json._

/**
  * Controller about learning information (model)
  */
class IAEauLearningController @Inject()(implicit iaeauLearningDao: IAEauLearningDao, logUtil: LogUtil) extends Producer {

  /**
   * Both fields are required integers. A missing or non-integer field fails validation, and the
   * caller receives the error JSON.
   */
  val learningGetReads: Reads[(Int, Int)] = (
    (JsPath \ "typeStation").read[Int] and
    (JsPath \ "idStation").read[Int]
  ).tupled

  /**
    * Take a typeStation and idStation and retrieve the corresponding learning information
    *
    * @param message JsValue of message (should contain input parameters)
    * @param headers headers of the request
    * @param module calling module
    * @param user user's identity
    * @return learning information of corresponding station
    */
  def getLearning(message : JsValue, headers : Map[String, Any], module: String, user: String) : String = {
    // A validation failure returns an error JSON string instead of throwing. The individual field
    // errors are not put in the message.
    message.validate[(Int,Int)](learningGetReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate learningGetReads object from json input."),
      getLearningInfo => {
        // The tuple is (typeStation, idStation), and the DAO takes them in that order.
        Json.toJson(iaeauLearningDao.getLearning(getLearningInfo._1, getLearningInfo._2)).toString
      }
    )
  }

  /**
    * Create a new learning into DB with all information filled
    *
    * @param message JsValue of message (should contain a whole learning object)
    * @param headers headers of the request
    * @param module calling module
    * @param user user's identity
    * @return number of learnings created into DB (should be only 1)
    */
  def createLearning(message : JsValue, headers : Map[String, Any], module: String, user: String) : String = {
    message.validate[IAEauLearning].fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate learning object from json input."),
      learning => {
        // Create and update answer with the same {update, insert} shape. Here "update" is always 0
        // and "insert" holds the count from the DAO.
        Json.obj("update" -> 0,
          "insert" -> iaeauLearningDao.createLearning(learning)).toString()
      }
    )
  }

  /**
    * Take a learning which have an existing learning identifier and update information about this learning
    *
    * @param message JsValue of message (should contain a whole learning object)
    * @param headers headers of the request
    * @param module calling module
    * @param user user's identity
    * @return number of learnings updated into DB (should be only 1)
    */
  def updateLearning(message : JsValue, headers : Map[String, Any], module: String, user: String) : String = {
    message.validate[IAEauLearning].fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate learning object from json input."),
      learning => {
        // This mirrors createLearning, with "insert" always 0 so callers can read both keys the
        // same way.
        Json.obj("update" -> iaeauLearningDao.updateLearning(learning),
          "insert" -> 0).toString()
      }
    )
  }
}
