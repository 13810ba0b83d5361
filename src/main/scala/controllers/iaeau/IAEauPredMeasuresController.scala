/*
 * Builds, for one station, a JSON array string of predicted measures from a message. The message
 * is read into a nine-field tuple, and invalid input gives a 400 JSON error. With a simulation
 * date, the measures of that simulation are read; otherwise those with the minimal horizon. Each
 * measure is written by hand as [epoch millis, value].
 */
package controllers.iaeau

import javax.inject.Inject

import fr.aquasys.daeau.iaeau.dao._
import fr.aquasys.daeau.iaeau.model.PredMeasure
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.DateTimeFormatUtil
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads, _}

/**
  * Prediction measures controller
  *
  * @param logUtil       util class for logging
  * @param predMeasuresDao a data access object for prediction measures
  */
class IAEauPredMeasuresController @Inject()(implicit logUtil: LogUtil,
                                          predMeasuresDao: PredMeasuresDao) extends Producer {

  /**
   * Tuple positions _1 to _9 follow the field order here; only idStation, typeId and stationType
   * are required, and the three dates are parsed with DateTimeFormatUtil.datetimeFormat.
   */
  val predWithHorizonRead: Reads[(Int, Int, String, Option[DateTime], Option[DateTime], Option[DateTime], Option[Boolean], Option[Int], Option[String])] = (
    (JsPath \ "idStation").read[Int] and
      (JsPath \ "typeId").read[Int] and
      (JsPath \ "stationType").read[String] and
      (JsPath \ "startDate").readNullable[DateTime](DateTimeFormatUtil.datetimeFormat) and
      (JsPath \ "endDate").readNullable[DateTime](DateTimeFormatUtil.datetimeFormat) and
      (JsPath \ "simulationDate").readNullable[DateTime](DateTimeFormatUtil.datetimeFormat) and
      (JsPath \ "withSerieName").readNullable[Boolean] and
      (JsPath \ "idModel").readNullable[Int] and
      (JsPath \ "source").readNullable[String]
    ).tupled

  /**
    * Returns the predicted measures as a JSON array of [date, value] (plus the serie name when asked).
    * With a simulation date, the measures of that simulation are read; otherwise those with the minimal horizon.
    */
  def getMeasuresWithMinHorizon(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(Int, Int, String, Option[DateTime], Option[DateTime], Option[DateTime], Option[Boolean], Option[Int], Option[String])](predWithHorizonRead).fold(
      error => ErrorUtil.jsonError(s"Error in json input, $error", 400),
      readMessage =>
        if (readMessage._6.isDefined) {
          // The DAO gets every field but withSerieName (_7), which only shapes the output below.
          val predictions: Seq[PredMeasure] = predMeasuresDao.getMeasures(readMessage._1, readMessage._2,
            readMessage._3, readMessage._4, readMessage._5, readMessage._6, readMessage._8, readMessage._9)
          // Using contains(true) means an absent withSerieName is treated like false.
          if (readMessage._7.contains(true))
            // A measure at millis 1000 with value 2.5 and serie "A" becomes [1000, 2.5, "A"]; with
            // no serie name the third element is "".
            s"[${predictions.map(m => s"[${m.date.getMillis}, ${m.value.get}, " +
              "\"" + s"${m.serieName.getOrElse("")}" + "\"]").mkString(",")}]"
          else
            s"[${predictions.map(m => s"[${m.date.getMillis}, ${m.value.get}]").mkString(",")}]"
        }
        else {
          // This path ignores simulationDate and withSerieName, so rows always have two elements.
          s"[${predMeasuresDao.getMeasuresWithMinHorizon(readMessage._1, readMessage._2,
            readMessage._3, readMessage._4, readMessage._5, readMessage._8, readMessage._9).
            map(m => s"[${m.date.getMillis}, ${m.value.get}]").mkString(",")}]"
        }
    )

  }

}
