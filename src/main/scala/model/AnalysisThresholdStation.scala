package model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Json, Reads, Writes}

/**
 * A row of analyses_seuils_stations: which threshold and list types apply to a parameter for a
 * station type.
 */
case class AnalysisThresholdStation(stationType: String, parameterCode: String,
                                    thresholdType: Option[Int] = None, listType: Option[Int] = None)

object AnalysisThresholdStation {
  val parser: RowParser[AnalysisThresholdStation] =
    get[String]("typestation") ~ get[String]("codeparametre") ~
      get[Option[Int]]("typeseuil") ~ get[Option[Int]]("typeliste") map {
      case stationType ~ parameterCode ~ thresholdType ~ listType =>
        AnalysisThresholdStation(stationType, parameterCode, thresholdType, listType)
    }

  /** The key of a threshold: {"stationType": "...", "parameterCode": "..."} read as (station type, parameter code). */
  implicit val analysisThresholdStationReads: Reads[(String, String)] = (
    (JsPath \ "stationType").read[String] and
      (JsPath \ "parameterCode").read[String]
    ).tupled

  implicit val analysisThresholdStationFullReads: Reads[AnalysisThresholdStation] = Json.reads[AnalysisThresholdStation]

  implicit val analysisThresholdStationWrites: Writes[AnalysisThresholdStation] = Json.writes[AnalysisThresholdStation]
}
