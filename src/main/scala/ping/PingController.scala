package ping

import javax.inject.{Inject, Singleton}

import fr.aquasys.rabbitmq.api.constant.StationRouting
import fr.aquasys.rabbitmq.api.{AquaparcOptions, RPC3, RoutingStore}
import play.api.Configuration
import play.api.libs.json.{JsValue, Json, Reads}

/**
 * Answers the ping routing key on its own queue, so that a caller can see the service is up.
 */
@Singleton
class PingController @Inject()(configuration: Configuration) extends RPC3 {

  override def initRPC3(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Reads[_]], Option[AquaparcOptions])]) =
    (configuration, StationRouting.STATION_PING_RPC, RoutingStore.RPC_EXCHANGE, Seq((ping _, StationRouting.STATION_PING, None, None)))

  def ping(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.obj("ping" -> "pong").toString
}
