// Stand-in for the maker's shared library: the station type names of the users' rights, written from its callers in this project.
package fr.aquasys.constants

import fr.aquasys.utils.StationTypeUtil

object StationTypeConstants {
  val TYPE_STATION_PIEZO: String = StationTypeUtil.PIEZOMETRY.name
  /** Answer of CommonReadUtil.getAllowedStations when the user may see no station of the type. */
  val FORBIDEN = "FORBIDEN"
  /** Answer of CommonReadUtil.getAllowedStations, and the station value of a right, for all stations of the type. */
  val ALL = "ALL"
}
