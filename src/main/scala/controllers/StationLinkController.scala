package controllers

import com.google.inject.Inject

import fr.aquasys.daeau.station.links.accessibilities.StationAccessibilitiesDao
import fr.aquasys.daeau.station.links.contributor.StationContributorDao
import fr.aquasys.daeau.station.links.pointprel.PointPrelDao
import fr.aquasys.daeau.station.links.stationlink.{StationLink, StationLinkDao, StationLinkDetailed}
import fr.aquasys.daeau.user.itf.UserStationDao
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.StationTypeUtil.{DISTRIBUTION, HYDROMETRY, INSTALLATION, PIEZOMETRY, PLUVIOMETRY, PRODUCTION, QUALITY, RESOURCE}
import fr.aquasys.utils.CommonReadUtil._
import play.api.libs.functional.syntax._
import play.api.libs.json.Json._
import play.api.libs.json._

class StationLinkController @Inject()(implicit stationLinkDao: StationLinkDao,
                                      stationContributorDao: StationContributorDao,
                                      stationAccessibilitiesDao: StationAccessibilitiesDao,
                                      userStationDao: UserStationDao,
                                      pointPrelDao: PointPrelDao,
                                      logUtil: LogUtil) {
  /**
   * Read as Int but passed to the DAOs as its decimal string.
   */
  val stationTypeRead = (__ \ "stationType").read[Int]
  val stationLinkReads = (
    (__ \ "user").read[String] and
      (__ \ "code").read[String] and
      (__ \ "stationType").read[Long] and
      (__ \ "lightMode").readNullable[Boolean] and
      (__ \ "module").read[String]
    ).tupled

  /**
    * Get links between the station of a type and all other station types
    *
    * @param message JSON content of the RabbitMQ message.
    * @param headers Map which contains the headers of the RabbitMQ message. (not used here)
    * @return JSON with a list of linked stations
    */
  def getStationLink(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // The message must carry user and module even though both are discarded; a message without
    // them fails validation.
    val input = message.validate(stationLinkReads)
    input.fold(
      errors => {
        ErrorUtil.getJsonError(logUtil, s"Can't read id and stationType from path.")
      },
      params => {
        // Rights are filtered with the user and module passed as arguments, not the ones read from
        // the message.
        val (_, code, stationType, lightMode, _) = params
        val allLinks = stationLinkDao.get(code, stationType)
        val links = filterLinksWithAccessRights(user, allLinks, module)
        // Only an explicit true selects the light format; a missing flag or false returns the full
        // JSON.
        if (lightMode.contains(true)) {
          "[" + links.map(_.toStringLight).mkString(",") + "]"
        } else {
          toJson(links).toString()
        }
      }
    )
  }

  /**
    * Like getStationLink but will check for every link if it's linked to another station
    *
    * @param message JSON content of the RabbitMQ message.
    * @param headers Map which contains the headers of the RabbitMQ message. (not used here)
    * @return JSON with a list of linked stations
    */
  def getDeeperStationLink(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    val input = message.validate(stationLinkReads)
    input.fold(
      errors => ErrorUtil.getJsonError(logUtil, s"Can't read id and stationType from path."),
      params => {
        // Same input rules as getStationLink; only the DAO call differs.
        val (_, code, stationType, lightMode, _) = params
        val allLinks = stationLinkDao.getDeeper(code, stationType)
        val links = filterLinksWithAccessRights(user, allLinks, module)
        if (lightMode.contains(true)) {
          "[" + links.map(_.toStringLight).mkString(",") + "]"
        } else {
          toJson(links).toString()
        }
      }
    )
  }

  def filterLinksWithAccessRights(user: String, links: Seq[StationLinkDetailed], module: String): Seq[StationLinkDetailed] = {
    // Links are grouped by type because each station type has its own rights lookup; every group
    // is non-empty, so head is defined.
    links.groupBy(_.typeName).values.toSeq.flatMap(listStations => {
      // Allowed ids are widened to Long where needed so they compare with stationLinkedId in the
      // filter below.
      val ids: Seq[Any] = fr.aquasys.utils.StationTypeUtil.StationType(listStations.head.typeName) match {
        case QUALITY => getAllowedQualitometerIds(user, listStations.map(_.stationLinkedId), module).map(_.toLong)
        case PIEZOMETRY => getAllowedPiezoIds(user, listStations.map(_.stationLinkedId.toInt), module).map(_.toLong)
        case HYDROMETRY => getAllowedHydroIds(user, listStations.map(_.stationLinkedId.toInt), module).map(_.toLong)
        case PLUVIOMETRY => getAllowedPluvioIds(user, listStations.map(_.stationLinkedId.toInt), module).map(_.toLong)
        case INSTALLATION => getAllowedInstallationIds(user, listStations.map(_.stationLinkedId), module)
        case PRODUCTION => getAllowedProductionUnitIds(user, listStations.map(_.stationLinkedId.toInt), module).map(_.toLong)
        case DISTRIBUTION => getAllowedUDIIds(user, listStations.map(_.stationLinkedId.toInt), module).map(_.toLong)
        case RESOURCE => getAllowedResourceIds(user, listStations.map(_.stationLinkedId.toInt), module).map(_.toLong)
        // Station types without a rights lookup keep all their links.
        case _ => listStations.map(_.stationLinkedId)
      }

      // An allowed list as long as the group keeps the whole group without checking each link, and
      // an empty one drops the group without scanning it.
      if(ids.length == listStations.length)
        listStations
      else if(ids.isEmpty)
        Seq()
      else
        listStations.filter(station => ids.contains(station.stationLinkedId))
    })
  }

  /**
    * Bind two stations to each other
    *
    * @param message JSON content of the RabbitMQ message.
    * @param headers Map which contains the headers of the RabbitMQ message. (not used here)
    * @return JSON with the number of elements inserted
    */
  def addStationLink(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    val station = message.validate[StationLink]
    station.fold(
      errors => ErrorUtil.getJsonError(logUtil, s"Can't validate station link from json input."),
      station => {
        // Same count object as the other write routes; only insert can be non-zero here.
        Json.obj(
          "update" -> 0,
          "insert" -> stationLinkDao.add(station),
          "delete" -> 0
        ).toString()
      }
    )
  }

  /**
    * Remove the link between two stations
    *
    * @param message JSON content of the RabbitMQ message.
    * @param headers Map which contains the headers of the RabbitMQ message. (not used here)
    * @return JSON with the number of elements deleted
    */
  def deleteStationLink(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    val station = message.validate[StationLink]
    station.fold(
      errors => ErrorUtil.getJsonError(logUtil, s"Can't validate station link from json input."),
      station => {
        // Only delete can be non-zero here; update and insert stay 0 so callers can read one
        // response shape.
        Json.obj(
          "update" -> 0,
          "insert" -> 0,
          "delete" -> stationLinkDao.delete(station)
        ).toString()
      }
    )
  }

  /**
    * Route to get all link between station and contributor
    */
  def getAllContributorLinks(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    val input = message.validate[Int](stationTypeRead)
    input.fold(
      errors => ErrorUtil.getJsonError(logUtil, s"Can't get stationType from path."),
      params => {
        Json.toJson(stationContributorDao.getAll(params.toString)).toString()
      }
    )
  }

  /**
    * Route to get all link between station and accessibilities
    */
  def getAllAccessiblitiesLinks(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    val input = message.validate[Int](stationTypeRead)
    input.fold(
      errors => ErrorUtil.getJsonError(logUtil, s"Can't get stationType from path."),
      params => {
        Json.toJson(stationAccessibilitiesDao.getAll(params.toString)).toString()
      }
    )
  }

  val codeAndStationTypeRead = (
    (__ \ "code").read[String] and
    (__ \ "stationType").read[Int]
  ).tupled

  /**
    * Route to get events of the stations linked to a station
    *
    * @param message JSON content of the RabbitMQ message.
    * @param headers Map which contains the headers of the RabbitMQ message. (not used here)
    * @return JSON with all the events of linked stations
    *
    * @example {
    *           "code":"04000000",
    *           "stationType" : 1
    *         }
    */
  def getLinkedStationEvents(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    val input = message.validate[(String, Int)](codeAndStationTypeRead)
    input.fold(
      errors => ErrorUtil.getJsonError(logUtil, s"Can't get code and/or stationType from path."),
      params => {
        val (code, stationType) = params
        // The tuple order from the DAO decides which JSON key each event list lands under.
        val (qualito, piezo, hydro, pluvio, instal, unitProd, distriUnit) = stationLinkDao.getStationEvents(code, stationType)
        Json.obj(
          "quality" -> qualito,
          "piezometry" -> piezo,
          "hydrometry" -> hydro,
          "pluviometry" -> pluvio,
          "installation" -> instal,
          "productionUnit" -> unitProd,
          "distributionUnit" -> distriUnit
        ).toString()
      }
    )
  }

  /**
   * user and module are required in the message but ignored below; ids may be absent.
   */
  val getAllProdReads = (
    (__ \ "stationType").read[Int] and
      (__ \ "ids").readNullable[Seq[Int]] and
      (__ \ "user").read[String] and
      (__ \ "module").read[String]
    ).tupled

  def getAllStationLinks(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    val input = message.validate[(Int, Option[Seq[Int]], String, String)](getAllProdReads)
    input.fold(
      errors => ErrorUtil.getJsonError(logUtil, s"Can't get stationType from path."),
      params => {
        val (stationType, ids, _, _) = params
        // Rights come from the user and module arguments, not from the message fields.
        val rights = userStationDao.getAllAvailableStation(user, module)
        "[" + stationLinkDao.getAllStationLinks(stationType, ids, rights).map(_.toStringLight).mkString(",") + "]"
      }
    )
  }

  /**
   * stationType is read as a string here, unlike the Int used by the other routes.
   */
  val prelDataExists = (
    (__ \ "stationType").read[String] and
      (__ \ "idStation").read[Int] and
      (__ \ "codepoint").read[Int]
    ).tupled

  def verifyPrelDataExists(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    val input = message.validate[(String, Int, Int)](prelDataExists)
    input.fold(
      errors => ErrorUtil.getJsonError(logUtil, s"bad input for verifyPrelDataExists"),
      params => {
        val (stationType, idStation, codepoint) = params
        // The response is always a single-key object, whatever the DAO returns.
        Json.obj(
          "exists" -> pointPrelDao.prelDataExists(stationType, idStation, codepoint)
        ).toString()
      }
    )
  }
}
