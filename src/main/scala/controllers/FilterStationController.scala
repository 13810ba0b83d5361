/*
 * Handles station filter requests. getFilters returns the user lists stored for a login and
 * module, and getByWatershed returns the stations of one watershed, both as JSON strings.
 */
package controllers

import javax.inject.{Inject, Singleton}
import dao.StationDao
import domain.filter.FilterStationInput
import domain.filter.FilterStationInput._
import fr.aquasys.daeau.quality.itf.UserListDao
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import play.api.libs.json._
@Singleton
class FilterStationController @Inject()(implicit logUtil: LogUtil, userListDao: UserListDao,
                                        stationDao: StationDao) {
  /**
   * Watershed requests carry the watershed identifier as the string field "id".
   */
  val idsRead: Reads[String] = (JsPath \ "id").read[String]

  def getFilters(message: JsValue, headers: Map[String, Any],
                 module: String, user: String): String = {
    message.validate[FilterStationInput].fold(
      error => {
        logUtil.error(s"Error validate Json to get station filters:\n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      },
      filter => {
        // The login and module come from the message body, not from the module and user
        // parameters.
        Json.toJson(userListDao.findByLogin(filter.login, filter.module)).toString()
      }
    )
  }

  def getByWatershed(message: JsValue, headers: Map[String, Any],
                 module: String, user: String): String = {
    // Invalid input gives an error JSON with code 400 built by ErrorUtil.
    message.validate(idsRead).fold(
      error => ErrorUtil.jsonError("Error while reading watershed input : " + error.toString(), 400),
      input => {
        Json.toJson(stationDao.getByWatershed(input)).toString()
      }
    )
  }
}
