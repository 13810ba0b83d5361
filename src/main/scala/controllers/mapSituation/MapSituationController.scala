/*
 * Answers map-situation requests, each handler taking a JSON message and returning a JSON string.
 * Each handler validates the message with one of the readers declared beside it, then calls the
 * map, indicator, station and measure DAOs. A message that fails validation becomes a 400 error
 * string, and a missing map in the stats handler becomes a 404. The results handlers pick the
 * stations from the map's own params and the request filter, then load their indicators.
 * transformToMapResults and transformIndicator turn those indicators into one MapSituationResult
 * per indicator, with each station's last measure attached.
 */
package controllers.mapSituation

import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import javax.inject.Inject
import org.joda.time.DateTime
import fr.aquasys.daeau.hydrometry.chronic.HydroChronicDao
import fr.aquasys.daeau.hydrometry.itf.HydrologicalStationDao
import fr.aquasys.daeau.iaeau.constants.IndicatorConstants
import fr.aquasys.daeau.iaeau.dao.CalculatedMeasureDao
import fr.aquasys.daeau.iaeau.model.GenericIndicator
import play.api.libs.json._
import play.api.libs.functional.syntax._
import fr.aquasys.rabbitmq.api.application.utils.SwaggerUtil.SwaggerType._
import fr.aquasys.rabbitmq.api.application.utils.SwaggerUtil._
import fr.aquasys.daeau.piezometry.itf.{MapSituationDao, PiezometerDaeau, PiezometerMeasureDao}
import fr.aquasys.daeau.piezometry.model.mapSituation.MapSituation
import fr.aquasys.daeau.station.links.landmark.StationLandmarkDao
import fr.aquasys.daeau.station.mapSituation.frequencyStat.FrequencyStatResult
import fr.aquasys.daeau.station.mapSituation.MapSituationResult
import fr.aquasys.daeau.station.mapSituation.ips.IPS_Result
import fr.aquasys.daeau.station.mapSituation.onde.OndesResult
import fr.aquasys.daeau.station.mapSituation.thresholdIndicator.ThresholdIndicatorResult
import fr.aquasys.daeau.station.model.StationLight
import fr.aquasys.utils.{CommonReadUtil, DateTimeFormatUtil, StationTypeUtil}

/**
 * All DAOs and the LogUtil are injected as implicit constructor parameters. None of the public
 * handlers reads headers, module or user; only the message drives the result.
 */
class MapSituationController @Inject() (implicit logUtil: LogUtil,
                                        mapSituationDao: MapSituationDao,
                                        piezometerDaeau: PiezometerDaeau,
                                        hydrologicalStationDao: HydrologicalStationDao,
                                        calculatedMeasureDao: CalculatedMeasureDao,
                                        piezometerMeasureDao: PiezometerMeasureDao,
                                        stationLandmarkDao : StationLandmarkDao,
                                        hydroChronicDao: HydroChronicDao) {

  val idAndStationTypeReads: Reads[(String, Int)] = (
    (JsPath \ "stationType").read[String] and
      (JsPath \ "id").read[Int]
    ).tupled
  /**
   * Shared by create, update and delete. The optional launch flag becomes false when absent in
   * create and update, and delete parses it but discards it.
   */
  val mapSituationRead: Reads[(MapSituation, String, Option[Boolean])] = (
    (JsPath \ "mapSituation").read[MapSituation] and
      (JsPath \ "stationType").read[String] and
      (JsPath \ "launch").readNullable[Boolean]
    ).tupled

  /**
   * Reads only stationType. The string given with it is documentation metadata for the Swagger
   * description, not a fallback value.
   */
  val stationTypeReadsSwagger: SwaggerReads[String] = SwaggerPath[String](JsPath \ "stationType").read[String](
    "Type de station", JsString("piezometry"))
  /**
   * The tuple order is (id, stationType), which is the order getMapSituationStat destructures.
   */
  val idAndStationTypeReadsSwagger: SwaggerReads[(Int, String)] =
    SwaggerPath[Int](JsPath \ "id").read[Int]("Id de la carte", JsNumber(14))
    .and(SwaggerPath[String](JsPath \ "stationType").read[String]("Type de station", default = Some(List("piezometry", "hydrometry", "pluviometry"))))

  def create(message: JsValue, headers : Map[String, Any], module : String, user: String): String = {
    message.validate[(MapSituation, String, Option[Boolean])](mapSituationRead).fold(
      valid = { case (mapSituation, stationType, launch) =>
        // A message without a launch field is treated as launch = false.
        val res = mapSituationDao.create(stationType, mapSituation, launch.getOrElse(false))
        // The DAO result is returned unchanged under the "insert" key; update and delete use
        // "update" and "delete".
        Json.obj("insert" -> res).toString()
      },
      invalid = {
        error => ErrorUtil.jsonError(s"Error while reading mapSituation input : ${error.toString()}", 400)
      }
    )
  }

  def getAll(message: JsValue, headers : Map[String, Any], module : String, user: String): String = {
    message.validate[String](stationTypeReadsSwagger).fold(
      valid = { case stationType =>
        Json.toJson(mapSituationDao.getAll(stationType)).toString()
      },
      invalid = {
        error => ErrorUtil.jsonError(s"Error while reading mapSituation input : ${error.toString()}", 400)
      }
    )
  }

  def update(message: JsValue, headers : Map[String, Any], module : String, user: String): String = {
    message.validate[(MapSituation, String, Option[Boolean])](mapSituationRead).fold(
      valid = { case (mapSituation, stationType, launch) =>
        val res = mapSituationDao.update(stationType, mapSituation, launch.getOrElse(false))
        Json.obj("update" -> res).toString()
      },
      invalid = {
        error => ErrorUtil.jsonError(s"Error while reading mapSituation input : ${error.toString()}", 400)
      }
    )
  }

  def launch(message: JsValue, headers : Map[String, Any], module : String, user: String): String = {
    // Uses the reader from CommonReadUtil rather than a field of this class; it yields (id,
    // stationType) in that order.
    message.validate[(Int, String)](CommonReadUtil.idAndStationTypeReads).fold(
      valid = { case (id, stationType) =>
        // The DAO's launch result is reported under the "update" key, not "launch".
        Json.obj("update" -> mapSituationDao.launch(stationType, id)).toString()
      },
      invalid = {
        error => ErrorUtil.jsonError(s"Error while reading mapSituation input : ${error.toString()}", 400)
      }
    )
  }

  def delete(message: JsValue, headers : Map[String, Any], module : String, user: String): String = {
    // Delete needs a whole MapSituation in the message, because the DAO receives the object rather
    // than an id.
    message.validate[(MapSituation, String, Option[Boolean])](mapSituationRead).fold(
      valid = { case (mapSituation, stationType, _) =>
        Json.obj("delete" -> mapSituationDao.delete(stationType, mapSituation)).toString()
      },
      invalid = {
        error => ErrorUtil.jsonError(s"Error while reading mapSituation input : ${error.toString()}", 400)
      }
    )
  }

  /**
   * The date and ids fields are optional. An absent date reaches the DAO as None, and an absent
   * ids list leaves the station choice to the map's params.
   */
  val mapSituationResultsRead: SwaggerReads[(MapSituation, String, Option[DateTime], Option[Seq[Int]])] =
    SwaggerPath[MapSituation](JsPath \ "mapSituation").read[MapSituation]("L'objet correspondant à la carte de situation")
      .and(SwaggerPath[String](JsPath \ "stationType").read[String]("Type de station", JsString("piezometry")))
      .and(SwaggerPath[Option[DateTime]](JsPath \ "date").readNullable[DateTime]("Date du calcul à récupérer (sinon retourne les résultats de tous les calculs)", JsNumber(1769611089148L)))
      .and(SwaggerPath[Option[Seq[Int]]](JsPath \ "ids").readNullable[Seq[Int]]("Filtre sur les ids des stations (optionnel)"))
      .withHttpBodyType[MapSituation]

  /**
   * Applied to the map's params JSON string, not to the incoming message, so these fields come
   * from the stored map configuration.
   */
  val stationIdsRead: Reads[(Option[Boolean], Option[Seq[Int]])] = (
    (JsPath \ "allStations").readNullable[Boolean] and
      (JsPath \ "stationIds").readNullable[Seq[Int]]
    ).tupled

  def getMapSituationResults(message: JsValue, headers : Map[String, Any], module : String, user: String): String = {
    message.validate[(MapSituation, String, Option[DateTime], Option[Seq[Int]])](mapSituationResultsRead).fold(
      valid = { case (mapSituation, stationType, dateOpt, idsFilter) =>
        // Absent params are replaced by an empty object, which gives (None, None). Params that are
        // not valid JSON make Json.parse throw here instead of reaching the invalid branch.
        Json.parse(mapSituation.params.getOrElse("{}")).validate[(Option[Boolean], Option[Seq[Int]])](stationIdsRead).fold(
          valid = {
            case (allStations, stationIds) =>
              // allStations = true overrides any configured list. None means no id restriction is
              // passed on to the station lookup.
              val ids = if (allStations.contains(true)) None else stationIds
              // Example: configured ids Some(Seq(1, 2, 3)) and request filter Some(Seq(2, 5)) give
              // Some(Seq(2)). With allStations true and filter Some(Seq(7)), the result is
              // Some(Seq(7)). idsFilter.get runs only in the branch where the filter is defined.
              val finalIds = if (idsFilter.isEmpty) ids else ids match {
                case None => idsFilter
                case Some(otherIds) => Some(otherIds.intersect(idsFilter.get))
              }

              // The indicator type falls back to MAP_SITUATION, the same default that transformIndicator uses
              // to choose the result shape.
              val indicators = calculatedMeasureDao.getIndicatorsWithTypeId(
                mapSituation.indicatorType.getOrElse(IndicatorConstants.MAP_SITUATION), mapSituation.id, stationType, dateOpt)
              val results = transformToMapResults(stationType, mapSituation, finalIds, indicators)
              Json.toJson(results).toString()
          },
          invalid = {
            error =>
              // Errors in the nested params check go through getJsonError with the logger, as in
              // the other results handlers, rather than through jsonError.
              ErrorUtil.getJsonError(logUtil,
                s"Can't read stationIds from mapSituation params : ${error.toString()}", 400)
          }
        )
      },
      invalid = {
        error => ErrorUtil.getJsonError(logUtil, s"station map situation results input invalid : ${error.toString()}", 400)
      }
    )
  }

  /**
   * The month field uses the shared datetimeFormat reader, while the date field in
   * mapSituationResultsRead uses the default DateTime reader.
   */
  val resultsDatesRead: Reads[(Int, String, Option[DateTime])] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "stationType").read[String] and
      (JsPath \ "month").readNullable[DateTime](DateTimeFormatUtil.datetimeFormat)
    ).tupled

  def getMapSituationResultsDates(message: JsValue, headers : Map[String, Any], module : String, user: String): String = {
    message.validate[(Int, String, Option[DateTime])](resultsDatesRead).fold(
      valid = { case (id, stationType, monthOpt) =>
        // The id, station type and optional month go straight to the DAO, and its list of dates is
        // serialised as is.
        Json.toJson(mapSituationDao.getMapResultsDates(stationType, id, monthOpt)).toString()
      },
      invalid = {
        error => ErrorUtil.getJsonError(logUtil, s"station map situation results input invalid : ${error.toString()}", 400)
      }
    )
  }

  val mapSituationStationResultsRead: Reads[(Int, Int, String)] = (
    (JsPath \ "stationId").read[Int] and
      (JsPath \ "mapId").read[Int] and
      (JsPath \ "stationType").read[String]
    ).tupled

  def getMapSituationStationResults(message: JsValue, headers : Map[String, Any], module : String, user: String): String = {
    message.validate[(Int, Int, String)](mapSituationStationResultsRead).fold(
      valid = { case (stationId, mapId, stationType) =>
        // The map is found by scanning every map of the station type. An unknown mapId makes .get
        // throw NoSuchElementException instead of returning a 400.
        val m = mapSituationDao.getAll(stationType).find(_.id == mapId).get
        // Indicators are restricted to the single station and this map's id, with no date bound.
        val indicators = calculatedMeasureDao.getIndicatorsWithIds(Seq(stationId),
          m.indicatorType.getOrElse(IndicatorConstants.MAP_SITUATION), stationType, None, Some(m.id))
        val results = transformToMapResults(stationType,
          MapSituation(m.id, typeId = m.typeId, params = m.params, indicatorType = m.indicatorType), Some(Seq(stationId)), indicators)
        Json.toJson(results).toString()
      },
      invalid = {
        error => ErrorUtil.getJsonError(logUtil, s"station map situation results input invalid : ${error.toString()}", 400)
      }
    )
  }

  val mapSituationLastResultsRead: Reads[(Int, Option[DateTime], String)] = (
    (JsPath \ "stationId").read[Int] and
      (JsPath \ "maxDate").readNullable[DateTime](DateTimeFormatUtil.datetimeFormat) and
      (JsPath \ "stationType").read[String]
    ).tupled

  def getStationLastResults(message: JsValue, headers : Map[String, Any], module : String, user: String): String = {
    message.validate[(Int, Option[DateTime], String)](mapSituationLastResultsRead).fold(
      valid = { case (stationId, maxDate, stationType) =>
        // Only piezometry and hydrometry are matched, so any other station type raises a
        // MatchError. .head throws if the station id is unknown.
        val station = StationTypeUtil.StationType(stationType) match {
          case StationTypeUtil.PIEZOMETRY => piezometerDaeau.getStationsLight(Some(Seq(stationId))).head
          case StationTypeUtil.HYDROMETRY => hydrologicalStationDao.getStationsLight(Some(Seq(stationId))).head
        }
        val lastMeasure = StationTypeUtil.StationType(stationType) match {
          // Piezometric last measures are fetched for type -1 and converted before the first
          // (date, value) pair is kept.
          case StationTypeUtil.PIEZOMETRY => piezometerMeasureDao.convertMeasures(
            piezometerMeasureDao.getLastMeasures(Seq(stationId), -1, None),2).map(m =>
              (m.date, m.value)).headOption
          // Hydrometric last measures are fetched for type 4, the default hydrometric type used in
          // transformToMapResults.
          case StationTypeUtil.HYDROMETRY => hydroChronicDao.getLastMeasures(Seq(stationId), Seq(4)).map(m =>
            (m.date, m.value)).headOption
        }

        // Loads the station's most recent indicators, bounded by maxDate when it is given.
        val indicators = calculatedMeasureDao.getLastIndicators(stationId, stationType, maxDate)
        val maps = mapSituationDao.getAll(stationType)
        val results = indicators.flatMap{i =>
          // Each indicator is paired with the map whose id equals its idIndicator. Indicators with
          // no matching map are dropped, and an indicator without idIndicator makes .get throw.
          maps.find(_.id == i.idIndicator.get).map{m =>
            // The last measure was fetched for type -1 (piezometry) or type 4 (hydrometry). It is
            // attached only to maps built on that same type, which is also the type of a map with no
            // typeId. Other maps get no last measure.
            val lastM = StationTypeUtil.StationType(stationType) match {
              case StationTypeUtil.PIEZOMETRY if m.typeId.getOrElse(-1) == -1 => lastMeasure
              case StationTypeUtil.HYDROMETRY if m.typeId.getOrElse(4) == 4 => lastMeasure
              case _ => None
            }
            // typeId is not copied here because transformIndicator does not use it.
            transformIndicator(MapSituation(m.id, params = m.params, indicatorType = m.indicatorType),
              i, station, lastM.map(_._1), lastM.flatMap(_._2))
          }
        }
        Json.toJson(results).toString()
      },
      invalid = {
        error => ErrorUtil.getJsonError(logUtil, s"station map situation results input invalid : ${error.toString()}", 400)
      }
    )
  }

  /**
   * Produces at least one result per station returned by the DAO. Stations with no indicator get a
   * placeholder, and the others get one result per indicator for that station.
   */
  def transformToMapResults(stationType: String, mapSituation: MapSituation,
                            stationsIds: Option[Seq[Int]], indicators: Seq[GenericIndicator]): Seq[MapSituationResult] = {
    // As in getStationLastResults, station types other than piezometry and hydrometry raise a
    // MatchError.
    val stations =  StationTypeUtil.StationType(stationType) match {
      case StationTypeUtil.PIEZOMETRY => piezometerDaeau.getStationsLight(stationsIds)
      case StationTypeUtil.HYDROMETRY => hydrologicalStationDao.getStationsLight(stationsIds)
    }

    val lastMeasures = StationTypeUtil.StationType(stationType) match {
      case StationTypeUtil.PIEZOMETRY =>

        // A map without typeId reads measures of type -1.
        val measures = piezometerMeasureDao.getLastMeasures(stations.map(_.id), mapSituation.typeId.getOrElse(-1))

        (if(mapSituation.typeId.getOrElse(-1) == -1) {
          // For type -1, each measure's NGF is replaced by the station's last landmark minus NGF.
          // For example, landmark 120.0 and NGF 115.5 give 4.5. Measures whose station has no
          // landmark, or no lastlandmark, are kept unchanged.
          val chartLandmarks = stationLandmarkDao.getChartLandmarks(stations.map(_.id))
          measures.map(m =>
            chartLandmarks.find(_.id == m.piezoId).flatMap(_.lastlandmark) match {
              case Some(lan) => m.copy(NGF = m.NGF.map(n => lan - n))
              case None => m
            })
        }
        else measures).map(m => m.piezoId -> (m.date, m.value)).toMap

      // A hydrometric map without typeId reads measures of type 4. The results are keyed by
      // hydroId so they can be looked up per station.
      case StationTypeUtil.HYDROMETRY => hydroChronicDao.getLastMeasures(stations.map(_.id), Seq(mapSituation.typeId.getOrElse(4))).map(m =>
        m.hydroId -> (m.date, m.value)).toMap
    }

    stations.flatMap{station =>
      // Indicators are matched to stations by idStation. A station with none falls into the Nil
      // case.
      indicators.filter(i => i.idStation == station.id) match {
        case Nil =>
          // The placeholder carries the current time as its date and has no last measure.
          List(MapSituationResult(station.id, new DateTime(), station.code, station.name, station.city, station.townCode,
            station.x, station.y, station.projection, lastMeasureDate = None, lastMeasureValue = None))
        case filteredIndicators =>
          // Stations with no last measure still produce results, with both last-measure fields set
          // to None.
          val lastMeasure = lastMeasures.get(station.id)
          val lastMeasureDate: Option[DateTime] = lastMeasure.map(_._1)
          val lastMeasureValue: Option[Double] = lastMeasure.flatMap(_._2)
          filteredIndicators.map(i =>
            transformIndicator(mapSituation, i, station, lastMeasureDate, lastMeasureValue))
      }
    }
  }

  def transformIndicator(mapSituation: MapSituation, i: GenericIndicator, s: StationLight,
                         lastMeasureDate: Option[DateTime], lastMeasureValue : Option[Double]): MapSituationResult = {
    // The fallback MAP_SITUATION must match the one used in getMapSituationResults,
    // getMapSituationStationResults and getMapSituationStat. There is no default case, so an
    // indicatorType outside these four constants raises a MatchError.
    mapSituation.indicatorType.getOrElse(IndicatorConstants.MAP_SITUATION) match {
      case IndicatorConstants.IPS => IPS_Result(i).toMapResult(s, lastMeasureDate, lastMeasureValue)
      case IndicatorConstants.THRESHOLD => ThresholdIndicatorResult(i).toMapResult(s, lastMeasureDate, lastMeasureValue)
      case IndicatorConstants.MAP_SITUATION =>
        // nbStats is the length of the stats array in the map's params; five entries give 5.
        // Params whose stats cannot be read as a FrequencyStat list raise an exception that aborts
        // the whole request.
        val nbStats: Int= Json.parse(mapSituation.params.getOrElse(""))
          .validate[Seq[FrequencyStat]]((JsPath \ "stats").read[Seq[FrequencyStat]]).getOrElse{
          throw new Exception("Can't read length of stats list used for this situation map")
        }.length
        FrequencyStatResult(i).toMapResult(s, nbStats, lastMeasureDate, lastMeasureValue)
      // ONDE results take only the station, so any last measure passed in is ignored.
      case IndicatorConstants.MAP_ONDES => OndesResult(i).toMapResult(s)
    }
  }

  def getMapSituationStat(message: JsValue, headers : Map[String, Any], module : String, user: String): String = {
    message.validate[(Int, String)](idAndStationTypeReadsSwagger).fold(
      valid = { case (id, stationType) =>
        mapSituationDao.get(stationType, id) match {
          // An unknown map id is reported as 404. Input errors on this handler use the "Bad input"
          // message.
          case None => ErrorUtil.jsonError("Map situation not found", 404)
          case Some(mapSituation) =>
            val stats = calculatedMeasureDao.getMapSituationStat(id, stationType)
            // Each indicator type rewrites the DAO's statistics in its own way. A type outside
            // these four constants raises a MatchError.
            val newStats = mapSituation.indicatorType.getOrElse(IndicatorConstants.MAP_SITUATION) match {
              case IndicatorConstants.IPS =>
                stats.map { s =>
                  // Every statistic gets the map's name, or "Carte de situation" when the map has
                  // none.
                  s.copy(name = mapSituation.name.getOrElse("Carte de situation"),
                    classId = s.classId.flatMap(c => IPS_Result.IPS_CLASS.get(c))
                  )
                }
              case IndicatorConstants.MAP_ONDES =>
                stats.map { s =>
                  // An absent threshold is passed as "0". The returned pair supplies the class id
                  // first and the threshold second.
                  val ondes = OndesResult.getOndeResult(s.threshold.getOrElse("0"))
                  s.copy(name = mapSituation.name.getOrElse("Carte de situation"),
                    threshold = Some(ondes._2), classId = Some(ondes._1)
                  )
                }
              case IndicatorConstants.THRESHOLD | IndicatorConstants.MAP_SITUATION =>
                stats.map { s =>
                  // extractThreshold returns (classId, threshold), and both replace the stored
                  // values.
                  val t = MapSituationResult.extractThreshold(s.threshold)
                  s.copy(name = mapSituation.name.getOrElse("Carte de situation"),
                    threshold = t._2, classId = t._1)
                }
            }
            Json.toJson(newStats).toString()
        }
      },
      invalid = {
        error => ErrorUtil.jsonError(s"Bad input : ${error.toString}", 400)
      }
    )
  }
}
