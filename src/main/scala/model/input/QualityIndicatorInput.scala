package model.input

import play.api.libs.json.{Json, Reads}

/**
 * One change to analyses_seuils_stations: updateType is INSERT, UPDATE or DELETE.
 */
case class QualityIndicatorInput(stationType: Int, parameterCode: Int, thresholdType: Option[Int],
                                 listType: Option[Int], updateType: String)

object QualityIndicatorInput {
  implicit val inputReads: Reads[QualityIndicatorInput] = Json.reads[QualityIndicatorInput]
}
