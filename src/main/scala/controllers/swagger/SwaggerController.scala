/*
 * Builds a Swagger document of the station routes each time it is asked. initRPC3 puts getSwagger
 * on its own queue. getSwagger reads StationController's route list through that controller's
 * initRPC3 and keeps the routes that carry AquaparcOptions. Each kept route becomes a path keyed
 * by its routing key, and the schemas of the response types are gathered next to the paths.
 */
package controllers.swagger

import javax.inject.{Inject, Singleton}

import controllers.StationController
import fr.aquasys.rabbitmq.api.application.utils.SwaggerUtil.{SwaggerReads, SwaggerType}
import fr.aquasys.rabbitmq.api.constant.StationRouting
import fr.aquasys.rabbitmq.api.{AquaparcOptions, RPC3, RoutingStore}
import play.api.Configuration
import play.api.libs.json._

/**
 * Answers the Swagger document of the station table on its own queue: a path for each route that
 * has AquaparcOptions, and a schema for each type that their responses name.
 */
@Singleton
class SwaggerController @Inject()(stationController: StationController, configuration: Configuration) extends RPC3 {

  /**
   * Registers one handler with no Reads and no options, so the incoming message is never
   * validated, and getSwagger ignores it.
   */
  override def initRPC3(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Reads[_]], Option[AquaparcOptions])]) =
    (configuration, StationRouting.STATION_SWAGGER_RPC, RoutingStore.RPC_EXCHANGE, Seq((getSwagger _, StationRouting.STATION_SWAGGER_READ, None, None)))

  def getSwagger(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // The list is rebuilt from StationController's fourth tuple element on every call. A route
    // whose options are None is left out, whatever its Reads.
    val documented = stationController.initRPC3()._4.collect { case (_, key, reads, Some(options)) => (key, reads, options) }
    val paths = documented.map { case (key, reads, options) =>
      // Only a SwaggerReads can describe fields. A plain Reads, or None, gives an empty parameters
      // array and no requestBody value.
      val swagger = reads.collect { case r: SwaggerReads[_] => r }
      key -> Json.obj(
        "tags" -> options.tags.toSeq,
        "summary" -> options.summary,
        "description" -> options.description,
        "parameters" -> swagger.toSeq.flatMap(_.fields).map(f => Json.obj("name" -> f.path, "type" -> f.fieldType,
          "description" -> f.description, "example" -> f.example, "default" -> f.default)),
        "requestBody" -> swagger.flatMap(_.httpBodyType),
        "response" -> options.response.map(r => SwaggerType.name(r.tpe)))
    }
    // Each documented route that names a response adds the schemas of that type; a route without a
    // response adds none.
    val schemas = documented.flatMap(_._3.response.toSeq.flatMap(r => SwaggerType.schemas(r.tpe)))
    Json.toJson(SwaggerData(JsObject(paths), JsObject(schemas))).toString
  }
}
