// Stand-in for the maker's shared library: the one RabbitMQ connection of the process, shared by RPC2/RPC3 and Producer.
package fr.aquasys.rabbitmq.api

import com.rabbitmq.client.AMQP.BasicProperties
import com.rabbitmq.client._
import com.typesafe.config.{Config, ConfigFactory}

import java.nio.charset.StandardCharsets.UTF_8
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import scala.concurrent.{Future, Promise}
import scala.jdk.CollectionConverters._

object Broker {
  @volatile private var config: Option[Config] = None

  /** The application's settings (rabbitmq.host, port, user, password, vhost); else application.conf. */
  def configure(c: Config): Unit = synchronized { if (config.isEmpty) config = Some(c) }

  lazy val connection: Connection = {
    val c = config.getOrElse(ConfigFactory.load())
    val factory = new ConnectionFactory
    factory.setHost(c.getString("rabbitmq.host"))
    factory.setPort(c.getInt("rabbitmq.port"))
    factory.setUsername(c.getString("rabbitmq.user"))
    factory.setPassword(c.getString("rabbitmq.password"))
    factory.setVirtualHost(c.getString("rabbitmq.vhost"))
    factory.newConnection()
  }

  private lazy val publisher: Channel = {
    val channel = connection.createChannel()
    channel.exchangeDeclare(RoutingStore.RPC_EXCHANGE, BuiltinExchangeType.DIRECT)
    channel.exchangeDeclare(RoutingStore.TOPIC_EXCHANGE, BuiltinExchangeType.TOPIC)
    channel
  }

  private val pending = new ConcurrentHashMap[String, Promise[String]]()

  /** The queue where the replies of this process's requests arrive, matched by correlation id. */
  private lazy val replyQueue: String = {
    val channel = connection.createChannel()
    val queue = channel.queueDeclare().getQueue
    channel.basicConsume(queue, true, new DefaultConsumer(channel) {
      override def handleDelivery(tag: String, envelope: Envelope, properties: BasicProperties, body: Array[Byte]): Unit =
        Option(pending.remove(properties.getCorrelationId)).foreach(_.success(new String(body, UTF_8)))
    })
    queue
  }

  /** Publishes a request on the RPC exchange; the future ends with the reply's body. */
  def request(routingKey: String, message: String, headers: Map[String, AnyRef]): Future[String] = {
    val id = UUID.randomUUID().toString
    val promise = Promise[String]()
    pending.put(id, promise)
    val properties = new BasicProperties.Builder().correlationId(id).replyTo(replyQueue)
      .contentType("application/json").headers(headers.asJava).build()
    publisher.synchronized(publisher.basicPublish(RoutingStore.RPC_EXCHANGE, routingKey, properties, message.getBytes(UTF_8)))
    promise.future
  }

  def publish(exchange: String, routingKey: String, properties: BasicProperties, message: String): Unit =
    publisher.synchronized(publisher.basicPublish(exchange, routingKey, properties, message.getBytes(UTF_8)))
}
