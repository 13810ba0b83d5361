// Stand-in for the maker's shared library: the bases of the RPC controllers, which serve their handler table when built, written from its callers in this project.
package fr.aquasys.rabbitmq.api

import fr.aquasys.rabbitmq.api.application.utils.SwaggerUtil.SwaggerResponse
import play.api.Configuration
import play.api.libs.json.{JsValue, Reads}

/** Documentation of a route: its tags, summary, description and response type. */
case class AquaparcOptions(tags: Option[String] = None, summary: Option[String] = None,
                           description: Option[String] = None, response: Option[SwaggerResponse[_]] = None)

/** A controller whose table holds each route's reader and documentation. */
trait RPC3 {
  def initRPC3(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Reads[_]], Option[AquaparcOptions])])

  private val (configuration, queue, exchange, table) = initRPC3()
  RpcServer.start(configuration, queue, exchange, table.map(route => (route._1, route._2)))
}

/** A controller whose table names each route's reader by its class. */
trait RPC2 {
  def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])])

  private val (configuration, queue, exchange, table) = initRPC2()
  RpcServer.start(configuration, queue, exchange, table.map(route => (route._1, route._2)))
}
