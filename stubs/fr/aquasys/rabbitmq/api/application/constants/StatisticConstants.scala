// Stand-in for the maker's shared library: the kinds of usage statistics, written from its callers in this project.
package fr.aquasys.rabbitmq.api.application.constants

object StatisticEventTypeConstants {
  val STATION = "STATION"
}

object StatisticModuleConstants {
  val PIEZOMETRY = "PIEZOMETRY"
}
