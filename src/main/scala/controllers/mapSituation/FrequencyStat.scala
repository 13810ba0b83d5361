package controllers.mapSituation

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * The JSON keys are these field names, so renaming a field changes the wire format.
 */
case class FrequencyStat(
    stat: String,
    name: String,
    classUsed: Int
)

object FrequencyStat {
  // Writes leave out fields whose value is JsNull
  implicit val format: Format[FrequencyStat] = Jsonx.formatCaseClass[FrequencyStat]

}
