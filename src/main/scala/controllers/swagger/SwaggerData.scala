/*
 * Pairs Swagger path and schema JSON objects and supplies an implicit Play JSON format for them.
 */
package controllers.swagger

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import play.api.libs.json.JsObject

case class SwaggerData(
  paths: JsObject,
  schemas: JsObject)

object SwaggerData {
  implicit val format = Jsonx.formatCaseClassUseDefaults[SwaggerData]
}
