package domain.referencial

import java.io.{PrintWriter, StringWriter}

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.JsLookupResultExtensions
import anorm.SqlParser._
import anorm.~
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json._

case class MinMaxLevelStat(
  idStation: Int,
  minDate: DateTime,
  minValue: Double,
  maxDate: DateTime,
  maxValue: Double,
  filledPercent: Double
)

object MinMaxLevelStat {

  /** Json Reader/Writer */
  implicit val format: Format[MinMaxLevelStat] = new OFormat[MinMaxLevelStat] {

    /**
      * Reads one field under its encoded key, keeping the error of the plain path when the field is missing
      * @param json the Json to read
      * @param name the field name
      * @return the field value
      */
    private def readField[T](json: JsValue, name: String)(implicit reads: Reads[T]): JsResult[T] = {
      val bpath = json \ encoder.encode(name)
      val path = JsPath() \ name
      val resolved = path.asSingleJsResult(json)
      // Errors are moved onto the plain field name, so they never show the encoded key.
      val result = bpath.validateAuto[T].repath(path)
      (resolved, result) match {
        case (_, _: JsSuccess[_]) => result
        // When the encoded key fails, a missing plain path returns its own lookup error; otherwise
        // the encoded key's error is kept.
        case _ => resolved.flatMap(_ => result)
      }
    }

    /**
      * Reads the Json as a MinMaxLevelStat
      * @param json the Json to read
      * @return a MinMaxLevelStat
      */
    override def reads(json: JsValue): JsResult[MinMaxLevelStat] = {
      val idStation = readField[Int](json, "idStation")
      val minDate = readField[DateTime](json, "minDate")
      val minValue = readField[Double](json, "minValue")
      val maxDate = readField[DateTime](json, "maxDate")
      val maxValue = readField[Double](json, "maxValue")
      val filledPercent = readField[Double](json, "filledPercent")

      // All six fields are read before checking, so every invalid field is reported together
      // rather than only the first.
      val errors = List(idStation, minDate, minValue, maxDate, maxValue, filledPercent).collect { case e@JsError(_) => e }.flatMap(_.errors)

      if (errors.isEmpty) {
        try {
          // Each get cannot throw here, because no errors means all six results are JsSuccess.
          JsSuccess(new MinMaxLevelStat(idStation.get, minDate.get, minValue.get, maxDate.get, maxValue.get, filledPercent.get))
        } catch { // In case constructor throw exception that are not Json error
          // Only IllegalArgumentException becomes a JsError, with its stack trace as the message;
          // other exceptions still propagate.
          case err: IllegalArgumentException =>
            val sw = new StringWriter()
            val pw = new PrintWriter(sw)
            err.printStackTrace(pw)
            JsError(JsonValidationError(sw.toString, err))
        }
      } else {
        JsError(errors)
      }
    }

    /**
      * Writes a MinMaxLevelStat to Json
      * @param minMaxLevelStat the MinMaxLevelStat
      * @return a JsObject that contains MinMaxLevelStat info
      */
    override def writes(minMaxLevelStat: MinMaxLevelStat): JsObject = JsObject(
      List(
        ("idStation", Json.toJson(minMaxLevelStat.idStation)),
        ("minDate", Json.toJson(minMaxLevelStat.minDate)),
        ("minValue", Json.toJson(minMaxLevelStat.minValue)),
        ("maxDate", Json.toJson(minMaxLevelStat.maxDate)),
        ("maxValue", Json.toJson(minMaxLevelStat.maxValue)),
        ("filledPercent", Json.toJson(minMaxLevelStat.filledPercent))
      ).filterNot { case (_, value) => value == JsNull }
        .map { case (name, value) => (encoder.encode(name), value) }
    )
  }

  /** Anorm parser */
  val parser = get[Int](1) ~
    get[DateTime](2) ~
    get[Double](3) ~
    get[DateTime](4) ~
    get[Double](5) ~
    get[Double](7) map {
      // Columns are taken by position 1 to 5, then 7 (6 is the last value), as the query selects them.
      case idStation ~ minDate ~ minValue ~ maxDate ~ maxValue ~ filledPercent =>
        MinMaxLevelStat(idStation, minDate, minValue, maxDate, maxValue, filledPercent)
    }

}
