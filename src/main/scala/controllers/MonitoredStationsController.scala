/*
 * Answers a monitored-stations request with the stationEventDao.getAllMonitored result rendered as
 * JSON text.
 */
package controllers

import javax.inject.{Inject, Singleton}

import dao.StationEventDao
import fr.aquasys.daeau.user.itf.UserDao
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.{JsValue, Json}

@Singleton
class MonitoredStationsController @Inject() (implicit stationEventDao: StationEventDao,
   userDao : UserDao,
   logUtil: LogUtil) {

  /**
   * Ignores all four arguments, so the reply depends only on the DAO.
   */
  def getMonitoredStations(message : JsValue, headers : Map[String, Any], module: String, user: String): String =
    Json.toJson(stationEventDao.getAllMonitored()).toString
}
