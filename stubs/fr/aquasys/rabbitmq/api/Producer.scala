// Stand-in for the maker's shared library: sends requests and one-way messages on the broker, written from its callers in this project.
package fr.aquasys.rabbitmq.api

import com.rabbitmq.client.AMQP.BasicProperties
import play.api.libs.json.{Json, Reads}

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

trait Producer {
  /** Sends the message to the routing key's queue; the future holds the reply read as a T. */
  def sendRPC[T](routingKey: String, message: String, headers: Map[String, AnyRef] = Map())(implicit reads: Reads[T]): Future[T] =
    Broker.request(routingKey, message, headers).map(reply => Json.parse(reply).as[T])

  /** Publishes the message on the topic exchange, expecting no reply. */
  def sendTopic(routingKey: String, message: String): Unit =
    Broker.publish(RoutingStore.TOPIC_EXCHANGE, routingKey, new BasicProperties.Builder().contentType("application/json").build(), message)
}
