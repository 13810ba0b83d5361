// Stand-in for the maker's shared library: records a usage statistic by publishing it on the statistics topic, written from its callers in this project.
package fr.aquasys.rabbitmq.util

import fr.aquasys.rabbitmq.api.{Producer, RoutingStore}
import javax.inject.Singleton
import org.joda.time.DateTime
import play.api.libs.json.Json

@Singleton
class StatUtil extends Producer {
  def createStat(login: String, eventType: String, module: String, platform: String, value: Option[String]): Unit =
    sendTopic(RoutingStore.STATISTIC_CREATE, Json.obj(
      "login" -> login, "eventType" -> eventType, "module" -> module, "platform" -> platform,
      "value" -> value, "date" -> DateTime.now().getMillis
    ).toString)
}
