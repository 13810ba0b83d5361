// Stand-in for the maker's shared library: common message readers and the users' rights filters, written from its callers in this project.
package fr.aquasys.utils

import fr.aquasys.constants.StationTypeConstants
import fr.aquasys.daeau.user.itf.UserStationDao
import fr.aquasys.utils.StationTypeUtil._
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads}

object CommonReadUtil {
  val userReads: Reads[String] = (JsPath \ "user").read[String]
  val idReadsDouble: Reads[Double] = (JsPath \ "id").read[Double]
  val codeReads: Reads[String] = (JsPath \ "code").read[String]
  val idsRead: Reads[Seq[Int]] = (JsPath \ "ids").read[Seq[Int]]
  val idAndStationTypeReads: Reads[(Int, String)] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "stationType").read[String]
    ).tupled

  /** ALL when the rights hold ALL, FORBIDEN when they hold nothing, else the allowed ids joined by commas. */
  def getAllowedStations(allowStations: Seq[String]): String =
    if (allowStations.contains(StationTypeConstants.ALL)) StationTypeConstants.ALL
    else if (allowStations.isEmpty) StationTypeConstants.FORBIDEN
    else allowStations.mkString(",")

  /** Whether rights of one station type (ids, or ALL) let the user see the station. */
  def allows(rights: Seq[String], id: Any): Boolean = rights.contains(StationTypeConstants.ALL) || rights.contains(id.toString)

  /** The ids among `ids` that the user may see for the station type in the module. */
  private def allowed[T](stationType: StationType, user: String, ids: Seq[T], module: String): Seq[T] = {
    val rights = UserStationDao.instance.getAvailableStation(user, stationType.name, module)
    ids.filter(allows(rights, _))
  }

  def getAllowedQualitometerIds(user: String, ids: Seq[Long], module: String): Seq[Long] = allowed(QUALITY, user, ids, module)
  def getAllowedPiezoIds(user: String, ids: Seq[Int], module: String): Seq[Int] = allowed(PIEZOMETRY, user, ids, module)
  def getAllowedHydroIds(user: String, ids: Seq[Int], module: String): Seq[Int] = allowed(HYDROMETRY, user, ids, module)
  def getAllowedPluvioIds(user: String, ids: Seq[Int], module: String): Seq[Int] = allowed(PLUVIOMETRY, user, ids, module)
  def getAllowedInstallationIds(user: String, ids: Seq[Long], module: String): Seq[Long] = allowed(INSTALLATION, user, ids, module)
  def getAllowedProductionUnitIds(user: String, ids: Seq[Int], module: String): Seq[Int] = allowed(PRODUCTION, user, ids, module)
  def getAllowedUDIIds(user: String, ids: Seq[Int], module: String): Seq[Int] = allowed(DISTRIBUTION, user, ids, module)
  def getAllowedResourceIds(user: String, ids: Seq[Int], module: String): Seq[Int] = allowed(RESOURCE, user, ids, module)
}
