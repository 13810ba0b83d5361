// Stand-in for the maker's shared library: consumes one RPC queue and answers each request with its handler, for RPC2 and RPC3.
package fr.aquasys.rabbitmq.api

import com.rabbitmq.client.AMQP.BasicProperties
import com.rabbitmq.client.{BuiltinExchangeType, DefaultConsumer, Envelope}
import play.api.Configuration
import play.api.libs.json.{JsValue, Json}

import java.nio.charset.StandardCharsets.UTF_8
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

object RpcServer {
  type Handler = (JsValue, Map[String, Any], String, String) => String

  /**
   * Declares the queue, binds each routing key of the table to it on the exchange, and consumes: the
   * body is the handler's message, the AMQP headers its headers, the headers module and user its
   * module and user ("" when absent). The reply goes to reply-to with the correlation id; a handler
   * that throws is answered {"error":500}.
   */
  def start(configuration: Configuration, queue: String, exchange: String, table: Seq[(Handler, String)]): Unit = {
    Broker.configure(configuration.underlying)
    val handlers = table.map { case (handler, key) => key -> handler }.toMap
    val channel = Broker.connection.createChannel()
    channel.exchangeDeclare(exchange, BuiltinExchangeType.DIRECT)
    channel.queueDeclare(queue, false, false, false, null)
    handlers.keys.foreach(channel.queueBind(queue, exchange, _))
    channel.basicConsume(queue, true, new DefaultConsumer(channel) {
      override def handleDelivery(tag: String, envelope: Envelope, properties: BasicProperties, body: Array[Byte]): Unit = {
        val headers = Option(properties.getHeaders).map(_.asScala.toMap.map { case (k, v) => k -> (v: Any) }).getOrElse(Map[String, Any]())
        def header(name: String) = headers.get(name).map(_.toString).getOrElse("")
        val reply = Try(handlers(envelope.getRoutingKey)(Json.parse(new String(body, UTF_8)), headers, header("module"), header("user"))) match {
          case Success(answer) => answer
          case Failure(e) =>
            LogUtil.error(s"Handler of ${envelope.getRoutingKey} failed: $e")
            Json.obj("error" -> 500).toString
        }
        if (properties.getReplyTo != null)
          Broker.publish("", properties.getReplyTo, new BasicProperties.Builder().correlationId(properties.getCorrelationId)
            .contentType("application/json").build(), reply)
      }
    })
  }
}
