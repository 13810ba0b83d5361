// Stand-in for the maker's shared library: the injectable logger of the controllers and DAOs, written from its callers in this project.
package fr.aquasys.rabbitmq.util

import javax.inject.Singleton
import play.api.Logger

@Singleton
class LogUtil {
  private val logger = Logger("application")

  def info(message: String): Unit = logger.info(message)

  def error(message: String): Unit = logger.error(message)

  def printError(e: Throwable): Unit = logger.error(e.getMessage, e)
}
