// Stand-in for the maker's shared library: the station types and their numbers, written from its callers in this project.
package fr.aquasys.utils

import play.api.libs.json.{JsObject, Json}

object StationTypeUtil {

  /** A station type: its number in messages and its name in rights, links and maps. */
  sealed abstract class StationType(val id: Int, val name: String)

  case object PIEZOMETRY extends StationType(1, "piezometry")
  case object PLUVIOMETRY extends StationType(2, "pluviometry")
  case object QUALITY extends StationType(3, "quality")
  case object HYDROMETRY extends StationType(4, "hydrometry")
  case object PRODUCTION extends StationType(5, "productionUnit")
  case object DISTRIBUTION extends StationType(6, "distributionUnit")
  case object INSTALLATION extends StationType(7, "installation")
  case object RESOURCE extends StationType(8, "resource")
  /** Any other number or name: callers keep their own default for it. */
  case object UNKNOWN extends StationType(-1, "unknown")

  val types: Seq[StationType] = Seq(PIEZOMETRY, PLUVIOMETRY, QUALITY, HYDROMETRY, PRODUCTION, DISTRIBUTION, INSTALLATION, RESOURCE)

  object StationType {
    def apply(id: Int): StationType = types.find(_.id == id).getOrElse(UNKNOWN)

    /** A name ("piezometry") or its number written in decimal ("1"). */
    def apply(name: String): StationType =
      name.toIntOption.map(apply).getOrElse(types.find(_.name.equalsIgnoreCase(name)).getOrElse(UNKNOWN))
  }

  /** Every station type with its number and name. */
  def getParams: Seq[JsObject] = types.map(t => Json.obj("id" -> t.id, "name" -> t.name))
}
