/*
 * Answers piezometer requests. Each handler takes a JSON message, validates it with one of the
 * Reads below, calls the piezometer or station-link DAOs and returns the reply as text. Read
 * handlers return JSON data, or an error object whose "error" key is 400 for invalid input or 404
 * for an unknown station. Write handlers return an object with "update", "insert" and "delete"
 * counts. Several list handlers share one rights step: `userStationDao.getAvailableStation` gives
 * the user's station ids, `CommonReadUtil.getAllowedStations` reduces them to the FORBIDEN or ALL
 * constant or neither, and the third case filters by those ids. Most bodies end in `.toString()`,
 * so a `JsValue` and a ready-made string both become the reply text.
 */
package controllers

import javax.inject.Inject

import fr.aquasys.constants.StationTypeConstants
import fr.aquasys.daeau.piezometry.domain.{PiezometerWithLinks, PiezometerLinks}
import fr.aquasys.daeau.piezometry.domain.input.ContributorLinkInput
import fr.aquasys.daeau.piezometry.itf.{PiezometerControl, PiezometerDaeau, PiezometerSituationDao}
import fr.aquasys.daeau.piezometry.model._
import fr.aquasys.daeau.quality.domain.Station
import fr.aquasys.daeau.quality.domain.output.StationOutput
import fr.aquasys.daeau.station.domain.input.GetAllQueryParams
import fr.aquasys.daeau.station.links.accessibilities.{Accessibilities, StationAccessibilitiesDao}
import fr.aquasys.daeau.station.links.altimetrySystem.StationAltimetrySystemDao
import fr.aquasys.daeau.station.links.contributor.StationContributorDao
import fr.aquasys.daeau.station.links.landmark.StationLandmarkDao
import fr.aquasys.daeau.station.links.watermass.StationWatermassDao
import fr.aquasys.daeau.user.itf.{UserDao, UserStationDao}
import fr.aquasys.rabbitmq.api.LogUtil.{error => re}
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.application.constants.{StatisticEventTypeConstants, StatisticModuleConstants}
import fr.aquasys.rabbitmq.api.application.utils.SwaggerUtil._
import fr.aquasys.rabbitmq.util.ErrorUtil.{getJsonError => je}
import fr.aquasys.rabbitmq.util.{LogUtil, StatUtil}
import fr.aquasys.utils.{CommonReadUtil, StationTypeUtil}
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.Reads._
import play.api.libs.json._

import scala.util.{Failure, Success, Try}

class PiezometerController @Inject()(implicit altimetrySystemDao: StationAltimetrySystemDao,
                                     accessibilitesDao: StationAccessibilitiesDao,
                                     landmarkDao: StationLandmarkDao,
                                     piezometerDaeau: PiezometerDaeau,
                                     piezometerContributorLinkDao: StationContributorDao,
                                     userDao: UserDao,
                                     userStationDao: UserStationDao,
                                     waterMassLinkPiezoDao: StationWatermassDao,
                                     stationContributorDao : StationContributorDao,
                                     piezometerSituationDao: PiezometerSituationDao,
                                     piezometerControl: PiezometerControl,
                                     logUtil: LogUtil,
                                     statUtil: StatUtil
                                  ) extends Producer {
  /**
   * Requires both "user" and "module". A message missing either one fails validation, and the
   * calling handler replies with a 400 object or a `je` error.
   */
  val userReadsWithModule: Reads[(String, String)] = {
    (
      (JsPath \ "user").read[String] and
        (JsPath \ "module").read[String]
      ).tupled
  }

  val piezometerIdReads: Reads[Int] = (JsPath \ "id").read[Int]

  /**
   * "withLinks" is optional. Both an absent value and false select the plain `getAll` query in
   * `getPiezometersByIds`.
   */
  val piezometerIdsReads: Reads[(String, Seq[Int], Option[Boolean], String)] =
    ((JsPath \ "user").read[String] and
      (JsPath \ "piezometerIds").read[Seq[Int]] and
      (JsPath \ "withLinks").readNullable[Boolean] and
      (JsPath \ "module").read[String]).tupled

  val piezometerCodeReads: Reads[String] = (JsPath \ "code").read[String]

  /**
   * Swagger-annotated read of login, piezometer id and platform. The platform is passed on to the
   * consultation statistic in `getPiezometerWithId`.
   */
  val piezometerIdUserReads: SwaggerReads[(String, Int, String)] = {
    (SwaggerPath[String](JsPath \ "user").read[String]() and
      SwaggerPath[Int](JsPath \ "id").read[Int]("Id du piézomètre", JsNumber(14)) and
      SwaggerPath[String](JsPath \ "platform").read[String]())
  }

  /**
   * "queryParams" may be absent. `getAllPiezometers` then passes None to the DAO and treats light
   * mode as off.
   */
  val piezometerParamsUserReads: SwaggerReads[(String, Option[GetAllQueryParams], String)] = {
    (SwaggerPath[String](JsPath \ "user").read[String]() and
      SwaggerPath[Option[GetAllQueryParams]](JsPath \ "queryParams").readNullable[GetAllQueryParams]() and
      SwaggerPath[String](JsPath \ "module").read[String]().withHttpBodyType[Option[GetAllQueryParams]])
  }

  val linksRead: Reads[(String, PiezometerLinks)] = {
    (
      (JsPath \ "user").read[String] and
      (JsPath \ "links").read[PiezometerLinks]
    ).tupled
  }

  /**
   * Shared by `updateAccessibilities` and `createAccessibilities`. "idPiezo" must name an existing
   * piezometer or those handlers reply 404.
   */
  val piezometerAccessibilitiesReads: Reads[(Int, Seq[Accessibilities])] = {
    ((JsPath \ "idPiezo").read[Int] and
      (JsPath \ "accessibilities").read[Seq[Accessibilities]]).tupled
  }

  /**
   * The code is upper-cased before the lookup, so "bss001" and "BSS001" find the same station. DAO
   * exceptions are caught by the Try and become a `je` error at ERROR level. A missing station
   * gives 404.
   */
  def getPiezometer(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[Station] match {
      case s: JsSuccess[Station] =>
        val code = s.get.code.toUpperCase

        Try(piezometerDaeau.getWithLinks(code)) match {
          case Failure(e) => logUtil.printError(e)
            je(logUtil, e.getMessage, level = "ERROR")
          case Success(result) => result match {
            case Some(piezometer) =>
              Json.toJson(piezometer)
            case None =>
              logUtil.error(s"Piezometer with code $code not found")
              Json.obj("error" -> 404)
          }
        }
      case e: JsError =>
        logUtil.error(s"Error validate Json to get piezometer :\n" + JsError.toJson(e).toString())
        Json.obj("error" -> 400)
    }
  }.toString()

  /**
   * The login and the module used for rights come from the message body, not from the method
   * parameters. The lambda's tuple shadows both of those parameters.
   */
  def getPiezometersByIds(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(piezometerIdsReads).fold(
      error => {
        logUtil.error(s"Error validate Json to get all piezometers :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400)
      },
      user => {
        val (login, piezometerIds, withLinks, module) = user
        // An empty id list returns an empty JSON array right away, without querying the user's
        // rights.
        if (piezometerIds.nonEmpty) {
          val allowStations = userStationDao.getAvailableStation(login, StationTypeConstants.TYPE_STATION_PIEZO, module)
          val allowedStations = CommonReadUtil.getAllowedStations(allowStations)
          if (StationTypeConstants.FORBIDEN.equals(allowedStations))
            "[]"
          else if (StationTypeConstants.ALL.equals(allowedStations)) {
            if (withLinks.isDefined && withLinks.get) {
              val piezometers = piezometerDaeau.getAllWithLinks(Some(piezometerIds))
              Json.toJson(piezometers)
            }
            else
              Json.toJson(piezometerDaeau.getAll(Some(piezometerIds)))
          } else {
            // Allowed station ids arrive as strings and are converted to Int before the
            // intersection. For example, requested [1,2,3] with allowed ["2","3","7"] queries only
            // [2,3].
            val allowStationsIds = allowStations.map(_.toInt)

            val filteredPiezometerIds = Some(piezometerIds.filter(allowStationsIds.contains))
            if (withLinks.isDefined && withLinks.get) {
              val piezometers = piezometerDaeau.getAllWithLinks(filteredPiezometerIds)
              Json.toJson(piezometers)
            }
            else
              Json.toJson(piezometerDaeau.getAll(filteredPiezometerIds))
          }
        }
        else
          Json.toJson(Seq[Piezometer]())
      }
    )
  }.toString()

  /**
   * Looks the piezometer up by numeric id with its links. It records a consultation statistic,
   * then attaches control results computed from today's measure situation.
   */
  def getPiezometerWithId(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(piezometerIdUserReads).fold(
      error => {
        logUtil.error(s"Error validate Json to get Piezometer :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400)
      },
      user => {
        val (login, id, platform) = user

        Try(piezometerDaeau.getWithLinks(id)) match {
          case Failure(e) => logUtil.printError(e)
            je(logUtil, e.getMessage, level = "ERROR")
          case Success(result) => result match {
            case Some(piezometer) =>
              // Builds the statistic label. For example, code "X1", designation "P" and name
              // "Well" give "X1/P - Well". Without a designation it gives "X1 - Well", and with no
              // code and no name it gives "".
              val code = if (piezometer.designation.isDefined) piezometer.code.get + "/" + piezometer.designation.get else piezometer.code.getOrElse("")
              val name = if (piezometer.name.isDefined) " - " + piezometer.name.get else ""

              statUtil.createStat(login, StatisticEventTypeConstants.STATION, StatisticModuleConstants.PIEZOMETRY, platform, Some(code + name))

              // Checks the piezometer against its current measures situation, when there is one
              val situ = piezometerSituationDao.getPiezometerTypeMeasuresSituation(List(Piezometer(id, code)), new DateTime(), 0, List(), -1)

              // Only the first situation entry is checked. With no situation the piezometer is
              // returned unchanged.
              val piezoWithControl = if(situ.nonEmpty)
                piezometerControl.checkControlErrors(piezometer, situ.head)
              else piezometer

              Json.toJson(piezoWithControl)
            case None =>
              // `user` here is the lambda parameter, so the log shows the parsed (login, id,
              // platform) tuple.
              logUtil.error(s"Piezometer $user not found")
              Json.obj("error" -> 404)
          }
        }
      })
  }.toString()

  /**
   * Fetches every contributor link of type "piezometry". For a restricted user the list is then
   * filtered in memory to links whose `idStation` is in the allowed ids.
   */
  def getAllContributorLinks(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(userReadsWithModule).fold(
      error => {
        logUtil.error(s"Error validate Json to get all piezometers contributor links:\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400)
      },
      user => {
        val (login, module) = user

        val allowStations = userStationDao.getAvailableStation(login, StationTypeConstants.TYPE_STATION_PIEZO, module)
        val allowedStations = CommonReadUtil.getAllowedStations(allowStations)

        val result = if (StationTypeConstants.FORBIDEN.equals(allowedStations))
          Seq()
        else if (StationTypeConstants.ALL.equals(allowedStations))
          stationContributorDao.getAll("piezometry")
        else {
          val ids = allowStations.map(_.toInt)
          stationContributorDao.getAll("piezometry").filter(p => ids.contains(p.idStation.toInt))
        }
        Json.toJson(result)
      }
    )
  }.toString()

  /**
   * Returns full piezometers or light ones. Light mode is chosen only when `queryParams` is
   * present and its `lightMode` is Some(true).
   */
  def getAllPiezometers(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(piezometerParamsUserReads).fold(
      error => {
        logUtil.error(s"Error validate Json to get all piezometers :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400)
      },
      user => {
        val (auth, queryParams, module) = user

        val lightMode = queryParams.isDefined && queryParams.get.lightMode.isDefined && queryParams.get.lightMode.get

        val allowStations = userStationDao.getAvailableStation(auth, StationTypeConstants.TYPE_STATION_PIEZO, module)
        val allowedStations = CommonReadUtil.getAllowedStations(allowStations)

        // A forbidden user still gets the matching branch type. Either way the reply is an empty
        // array.
        val piezometers = if (allowedStations.equals(StationTypeConstants.FORBIDEN))
          if(lightMode) Left(Seq()) else Right(Seq())
        else if (allowedStations.equals(StationTypeConstants.ALL)) {
          if (lightMode)
            Left(piezometerDaeau.getAllLightWithParams(queryParams))
          else
            Right(piezometerDaeau.getAllWithParams(queryParams))
        } else {
          val ids = allowStations.map(_.toInt)
          if (lightMode)
            Left(piezometerDaeau.getAllLightWithParams(queryParams, Some(ids)))
          else
            Right(piezometerDaeau.getAllWithParams(queryParams, Some(ids)))

        }
        // Light results are serialized by joining each `toStringLight` inside brackets rather than
        // through `Json.toJson`. That is why the Either keeps the two result kinds apart until
        // this point.
        piezometers match {
          case Left(piezosLight) =>
            s"[${piezosLight.map(p => p.toStringLight).mkString(",")}]"
          case Right(piezos) =>
          Json.toJson(piezos)
        }
      })
  }.toString

  /**
   * Has no trailing `toString`, because both fold branches already produce a string. The list is
   * written by hand from each element's `toStringLight`.
   */
  def getPiezometerListSpecific(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(userReadsWithModule).fold(
      error => je(logUtil, "Error validate user " + error),
      user => {
        val (auth, module) = user

        val allowStations = userStationDao.getAvailableStation(auth, StationTypeConstants.TYPE_STATION_PIEZO, module)
        val allowedStations = CommonReadUtil.getAllowedStations(allowStations)

        val result = if (StationTypeConstants.FORBIDEN.equals(allowedStations))
          Seq()
        else if (StationTypeConstants.ALL.equals(allowedStations))
          piezometerDaeau.getPiezometerListSpecific()
        else {
          val ids = allowStations.map(_.toInt)
          piezometerDaeau.getPiezometerListSpecific(Some(ids))
        }

        s"[${result.map(p => p.toStringLight).mkString(",")}]"
      }
    )
  }

  /**
   * Same rights step as the other list handlers. Restricted users are served through
   * `getAllWithGeoOutputByIds` with their allowed ids.
   */
  def getAllPiezometersWithGeoOutput(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(userReadsWithModule).fold(
      error => {
        logUtil.error(s"Error validate Json to get all piezometers :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400)
      },
      user => {
        val (auth, module) = user

        val allowStations = userStationDao.getAvailableStation(auth, StationTypeConstants.TYPE_STATION_PIEZO, module)
        val allowedStations = CommonReadUtil.getAllowedStations(allowStations)

        if (StationTypeConstants.FORBIDEN.equals(allowedStations))
          Json.toJson(Seq[Piezometer]())
        else if (StationTypeConstants.ALL.equals(allowedStations))
          Json.toJson(piezometerDaeau.getAllWithGeoOutput)
        else
          Json.toJson(piezometerDaeau.getAllWithGeoOutputByIds(Some(allowStations.map(_.toInt))))
      })
  }.toString

  /**
   * Ignores the message and applies no rights filter. It returns every piezometer code.
   */
  def getAllPiezometerCodes(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(piezometerDaeau.getAllCodes())
  }.toString()

  /**
   * Rejects a duplicate code, then requires `updateLogin`, then inserts. After the insert it
   * grants the requesting user rights on the new station id. The reply reports the insert result
   * and the new id.
   */
  def createPiezometer(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[PiezometerWithLinks].fold(
      error => je(logUtil, "Can't validate piezometer object from json input.", 400),
      piezometerInput => {
        // When the input has no code, the literal string "null" is the lookup key. Creation then
        // goes ahead unless a piezometer has that code.
        piezometerDaeau.find(piezometerInput.code.getOrElse("null")) match {
          case Some(piezo) => je(logUtil, "BSS code already exist")
          case _ =>
          if (piezometerInput.updateLogin.isEmpty)
            je(logUtil, "updateLogin is Empty", 400)
          else
            piezometerDaeau.insert(piezometerInput, piezometerInput.updateLogin.get) match {
              // A None from `insert` means no row was created, so no user rights are added.
              case None => je(logUtil, "Error during piezometer database insertion")
              case Some(resultWithId) =>
                val (result, id) = resultWithId
                // Rights go to the `user` method parameter, not to `updateLogin`.
                userStationDao.addUserRightsCreation(Option(user), id.toInt, StationTypeConstants.TYPE_STATION_PIEZO)

                Json.obj(
                  "update" -> 0,
                  "insert" -> result,
                  "delete" -> 0,
                  "id" -> id
                )
            }
        }
      })
  }.toString()

  /**
   * Both the id and `updateLogin` must be present. The "update" value is whatever count
   * `piezometerDaeau.update` returns.
   */
  def updatePiezometer(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[PiezometerWithLinks].fold(
      error => je(logUtil, s"Can't validate piezometer object from json input : $error"),
      input => {
        if(input.id.isDefined && input.updateLogin.isDefined) {
          Json.obj(
            "update" -> piezometerDaeau.update(input, input.updateLogin.get),
            "insert" -> 0,
            "delete" -> 0
          )
        } else je(logUtil, "Can't validate piezometer object from json input : id or updateLogin is missing")
      })
  }.toString()

  /**
   * The login recorded for the link update comes from the message body's "user" field.
   */
  def updatePiezometerLinks(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(linksRead).fold(
      error => je(logUtil, s"Can't validate piezometer object from json input : $error"),
      user => {
        val (login, links) = user

        Json.obj(
          "update" -> piezometerDaeau.updateLinks(links, login),
          "insert" -> 0,
          "delete" -> 0
        )
      })
  }.toString()

  /**
   * Checks that the id exists first, so an unknown id gives a `je` error instead of a delete call.
   * The stored code of the found piezometer is passed to `delete` with the id.
   */
  def deletePiezometer(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(piezometerIdReads).fold(
      error => je(logUtil, "Can't get id from json input."),
      id => {
        piezometerDaeau.find(id) match {
          case None =>
            je(logUtil, "id " + id + " not found in piezometers")
          case Some(piezometer) => Json.obj(
            "update" -> 0,
            "insert" -> 0,
            "delete" -> piezometerDaeau.delete(id, piezometer.code)
          )
        }
      })
  }.toString()

  def deletePiezometerData(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(piezometerCodeReads).fold(
      error => je(logUtil, "Can't get id from json input."),
      code => {
        piezometerDaeau.find(code) match {
          case None =>
            je(logUtil, "Code " + code + " not found in piezometers")
          case Some(piezometer) => Json.obj(
            "update" -> 0,
            "insert" -> 0,
            "delete" -> 0
          )
        }
      })
  }.toString()

  /**
   * The watershed value is read as a Double by `Piezometer.piezometerWaterShedReads`. Each match
   * is converted to a `StationOutput` before serialization. No rights filter is applied.
   */
  def getPiezometerByWaterShed(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(Piezometer.piezometerWaterShedReads) match {
      case s: JsSuccess[Double] =>
        val piezometerList = piezometerDaeau.getByWaterShed(s.get)
        val stationList = piezometerList map(StationOutput.toStationOutput(_))
        Json.toJson(stationList)
      case e: JsError =>
        logUtil.error(s"Error validate Json to get piezometers by watershed code :\n" + JsError.toJson(e).toString())
        Json.obj("error" -> 400)
    }
  }.toString()

  /**
   * Resolves the watermass code to station ids through the "piezometry" watermass links. It then
   * loads those piezometers with `getAll`; no user rights filter is applied.
   */
  def getPiezometerByWatermass(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(CommonReadUtil.codeReads) match {
      case s: JsSuccess[String] =>
        val piezometerList = waterMassLinkPiezoDao.getAllWithCode("piezometry", s.get).map(x => x.idStation.toInt)
        Json.toJson(piezometerDaeau.getAll(Some(piezometerList)))
      case e: JsError =>
        logUtil.error(s"Error validate Json to get piezometers by watermass code :\n" + JsError.toJson(e).toString())
        Json.obj("error" -> 400)
    }
  }.toString()

  /**
   * Resolves the upper-cased code to the internal id, then fetches altimetry systems by that id.
   * Errors are logged through `re` rather than `logUtil`.
   */
  def getAltimetrySystem(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[Station] match {
      case s: JsSuccess[Station] =>
        val code = s.get.code.toUpperCase

        piezometerDaeau.find(code) match {
          case Some(piezometer) =>
            Json.toJson(altimetrySystemDao.getAltimetrySystems("piezometry", piezometer.id))
          case None =>
            re(s"Piezometer $code not found")
            Json.obj("error" -> 404)
        }
      case e: JsError =>
        re("Error validate Json to get altymetry system :\n" + JsError.toJson(e).toString())
        Json.obj("error" -> 400)
    }
  }.toString()

  /**
   * Ignores the message and returns every piezometry accessibility.
   */
  def getAllAccessibilities(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(accessibilitesDao.getAll(StationTypeUtil.PIEZOMETRY))
  }.toString()

  /**
   * Same code-to-id resolution as `getAltimetrySystem`. The result is the accessibilities stored
   * for that station.
   */
  def getAccessibilites(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[Station] match {
      case s: JsSuccess[Station] =>
        val code = s.get.code.toUpperCase

        piezometerDaeau.find(code) match {
          case Some(piezometer) =>
            Json.toJson(accessibilitesDao.getAccessibilities(StationTypeUtil.PIEZOMETRY, piezometer.id))
          case None =>
            re(s"Piezometer $code not found")
            Json.obj("error" -> 404)
        }
      case e: JsError => re("Error validate Json to get accessibilites :\n" + JsError.toJson(e).toString())
        Json.obj("error" -> 400)
    }
  }.toString()

  /**
   * Checks that the piezometer exists, then replaces its accessibilities via `setAccessibilities`.
   * The returned value is reported as the "update" count.
   */
  def updateAccessibilities(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(piezometerAccessibilitiesReads).fold(
      error => {
        logUtil.error(s"Error validate Json to update accessibilities :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400)
      },
      data => {
        piezometerDaeau.find(data._1) match {
          case Some(piezometer) =>
            Json.obj(
              "update" -> accessibilitesDao.setAccessibilities(StationTypeUtil.PIEZOMETRY, data._1, data._2),
              "insert" -> 0,
              "delete" -> 0
            )
          case None =>
            re(s"Piezometer ${data._1} not found")
            Json.obj("error" -> 404)
        }
      })
  }.toString()

  /**
   * Runs exactly the same DAO call as `updateAccessibilities`. The only difference is that the
   * result is reported under "insert".
   */
  def createAccessibilities(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(piezometerAccessibilitiesReads).fold(
      error => {
        logUtil.error(s"Error validate Json to create accessibilities :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400)
      },
      data => {
        piezometerDaeau.find(data._1) match {
          case Some(piezometer) =>
            Json.obj(
              "update" -> 0,
              "insert" -> accessibilitesDao.setAccessibilities(StationTypeUtil.PIEZOMETRY, data._1, data._2),
              "delete" -> 0
            )
          case None =>
            re(s"Piezometer ${data._1} not found")
            Json.obj("error" -> 404)
        }
      })
  }.toString()

  /**
   * Same code-to-id resolution as the other station-link readers, here for landmarks of type
   * "piezometry".
   */
  def getLandmark(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[Station] match {
      case s: JsSuccess[Station] =>
        val code = s.get.code.toUpperCase
        piezometerDaeau.find(code) match {
          case Some(piezometer) =>
            Json.toJson(landmarkDao.getLandmarks("piezometry", piezometer.id))
          case None =>
            re(s"Piezometer $code not found")
            Json.obj("error" -> 404)
        }
      case e: JsError => re("Error validate Json to get landmarks :\n" + JsError.toJson(e).toString())
        Json.obj("error" -> 400)
    }
  }.toString()

  /**
   * The three values from `Piezometer.piezometerContactReads` are passed straight to
   * `updateContact`. The reply has no "delete" key.
   */
  def updateContact(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(Piezometer.piezometerContactReads).fold(
      error => {
        logUtil.error(s"Error validate Json to get piezometer id :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400)
      },
      data => Json.obj(
        "update" -> piezometerDaeau.updateContact(data._1, data._2, data._3),
        "insert" -> 0
      ))
  }.toString()

  def setAllContributorLinks(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(ContributorLinkInput.contributorLinksRead).fold(
      error => je(logUtil, "Can't validate contributor links from json input."),
      params => {
        Json.obj(
          "update" -> 0,
          "insert" -> 0,
          "delete" -> 0
        )
      })
  }.toString()

  def createContributorLinks(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(ContributorLinkInput.contributorLinksRead).fold(
      error => je(logUtil, "Can't validate contributor link object from json input."),
      params => {
        Json.obj(
          "update" -> 0,
          "insert" -> 0,
          "delete" -> 0
        )
      })
  }.toString()

  /**
   * The login, station id, x, y and projection are read together and forwarded unchanged to the
   * DAO. The reply carries the update count and no "delete" key.
   */
  def updateLocalisation(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(Piezometer.piezometerLocalisationReads).fold(
      error => {
        logUtil.error(s"Error validate Json to get piezometer station id and localisation :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400)
      },
      data => {
        val (login, id, x, y, projection) = data
        Json.obj(
          "update" -> piezometerDaeau.updateLocalisation(login, id, x, y, projection),
          "insert" -> 0
        )
      })
  }.toString()
}
