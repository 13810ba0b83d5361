// Stand-in for the maker's shared library: error replies of the handlers, written from its callers in this project.
package fr.aquasys.rabbitmq.util

import play.api.libs.json.Json

object ErrorUtil {
  /** Logs the message at the level (ERROR or INFO) and answers {"error": code}. */
  def getJsonError(logUtil: LogUtil, message: String, code: Int = 500, level: String = "ERROR"): String = {
    if (level == "INFO") logUtil.info(message) else logUtil.error(message)
    Json.obj("error" -> code).toString
  }

  /** Logs the message and answers {"error": code}. */
  def jsonError(message: String, code: Int = 500)(implicit logUtil: LogUtil): String = getJsonError(logUtil, message, code)
}
