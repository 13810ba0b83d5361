// Stand-in for the maker's shared library: the indicator types of situation maps, written from its callers in this project.
package fr.aquasys.daeau.iaeau.constants

object IndicatorConstants {
  /** Standardised piezometric index: value and IPS class (-3 very low .. 3 very high). */
  final val IPS = 1
  /** Thresholds: the class reached and the threshold name, stored as "class:name". */
  final val THRESHOLD = 2
  /** Frequency statistics (the map params' stats): the band reached among the stats. */
  final val MAP_SITUATION = 3
  /** ONDE flow observations: the observation code ("1", "1a", "1f", "2", "3", "4"). */
  final val MAP_ONDES = 4
}
