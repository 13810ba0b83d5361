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
      val o1 = readField[Int](json, "idStation")
      val o2 = readField[DateTime](json, "minDate")
      val o3 = readField[Double](json, "minValue")
      val o4 = readField[DateTime](json, "maxDate")
      val o5 = readField[Double](json, "maxValue")
      val o6 = readField[Double](json, "filledPercent")

      // All six fields are read before checking, so every invalid field is reported together
      // rather than only the first.
      val errors = List(o1, o2, o3, o4, o5, o6).collect { case e@JsError(_) => e }.flatMap(_.errors)

      if (errors.isEmpty) {
        try {
          // Each get cannot throw here, because no errors means all six results are JsSuccess.
          JsSuccess(new MinMaxLevelStat(o1.get, o2.get, o3.get, o4.get, o5.get, o6.get))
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
      * @param MinMaxLevelStat the MinMaxLevelStat
      * @return a JsObject that contains MinMaxLevelStat info
      */
    override def writes(MinMaxLevelStat: MinMaxLevelStat): JsObject = JsObject(
      List(
        ("idStation", Json.toJson(MinMaxLevelStat.idStation)),
        ("minDate", Json.toJson(MinMaxLevelStat.minDate)),
        ("minValue", Json.toJson(MinMaxLevelStat.minValue)),
        ("maxDate", Json.toJson(MinMaxLevelStat.maxDate)),
        ("maxValue", Json.toJson(MinMaxLevelStat.maxValue)),
        ("filledPercent", Json.toJson(MinMaxLevelStat.filledPercent))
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
