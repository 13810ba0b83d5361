// Stand-in for the maker's shared library: the logger object, with the same calls as the injectable one, written from its callers in this project.
package fr.aquasys.rabbitmq.api

import play.api.Logger

object LogUtil {
  private val logger = Logger("application")

  def info(message: String): Unit = logger.info(message)

  def error(message: String): Unit = logger.error(message)
}
