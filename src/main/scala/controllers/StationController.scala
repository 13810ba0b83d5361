/*
 * Maps every station-related routing key on the STATION_RPC queue of the RPC exchange to a
 * handler, most of them methods on other injected controllers, and pairs each key with the JSON
 * reader for its payload. The constructor takes in those controllers, initRPC3 gathers their
 * methods into one route table, and the RPC3 base class gets that table through this override.
 * Each handler takes the incoming JSON, the headers, the module and the user, and returns a
 * String. Only getAllTypes is computed here, and it returns the same station type parameters on
 * every call.
 */
package controllers

import javax.inject.{Inject, Singleton}

import controllers.datatype.DataTypeController
import controllers.event.{EventController, ProblemSolutionController}
import controllers.exportTmp.ExportTmpController
import controllers.iaeau.{IAEauLearningController, IAEauPredMeasuresController}
import controllers.mapSituation.MapSituationController
import domain.filter.FilterStationInput
import domain.input.ProblemSolutionUpdateInput
import fr.aquasys.daeau.export.exportTmp.ExportTmp
import fr.aquasys.daeau.piezometry.domain.input.ContributorLinkInput
import fr.aquasys.daeau.iaeau.model.mapsituation.MapSituationStat
import fr.aquasys.rabbitmq.api.application.utils.SwaggerUtil.SwaggerResponse
import fr.aquasys.rabbitmq.api.constant.StationRouting
import fr.aquasys.rabbitmq.api.{AquaparcOptions, RPC3, RoutingStore}
import model._
import fr.aquasys.daeau.piezometry.domain.PiezometerWithLinks
import fr.aquasys.daeau.piezometry.model.mapSituation.MapSituation
import fr.aquasys.daeau.piezometry.model.{Piezometer, PiezometerLight}
import fr.aquasys.daeau.quality.domain.input.QualitometerEventInput
import fr.aquasys.daeau.quality.domain.Station
import fr.aquasys.daeau.quality.model.QualitometerEvent
import fr.aquasys.daeau.quality.operation.QualityOperation
import model.input.{EventInput, QualityIndicatorInput}
import fr.aquasys.daeau.station.links.stationlink.StationLink
import fr.aquasys.daeau.station.mapSituation.MapSituationResult
import fr.aquasys.daeau.station.model.DataType
import fr.aquasys.utils.{CommonReadUtil, EventUtil, StationTypeUtil}
import play.api.libs.functional.syntax._
import play.api.libs.json._
import play.api.Configuration

/**
 * The `implicit` keyword covers the whole constructor list, so all twenty injected values, the
 * controllers and the Configuration, are implicit inside the class body. Any expression here that
 * needs an implicit of one of those types will pick one up without naming it. The class is
 * annotated as a singleton, so the injector shares one instance. initRPC3 is a def, though, so
 * each call builds a new Seq of tuples. To expose a handler from a new controller, add it as a
 * constructor parameter and then reference its method in the route table.
 */
@Singleton
class StationController @Inject()(implicit qualitometerLinkController: QualitometerLinkController,
                                  stationLinkController: StationLinkController,
                                  piezometerController: PiezometerController,
                                  referencialController: ReferencialController,
                                  natureController: NatureController,
                                  filterStationController: FilterStationController,
                                  searchAnalysisController: SearchAnalysisController,
                                  operationController: OperationController,
                                  picturesController: PicturesController,
                                  filesController: FilesController,
                                  eventController: EventController,
                                  analysisThresholdStationController: AnalysisThresholdStationController,
                                  problemSolutionController: ProblemSolutionController,
                                  monitoredStationsController: MonitoredStationsController,
                                  dataTypeController: DataTypeController,
                                  iaeauLearningController: IAEauLearningController,
                                  exportTmpController: ExportTmpController,
                                  mapSituationController: MapSituationController,
                                  iaeauPredMeasuresController: IAEauPredMeasuresController,
                                  configuration: Configuration)
   extends RPC3 {

  /**
   * Reads {"id": <int>, "code": <number>} into a tuple, so {"id": 12, "code": 3} yields (12, 3.0).
   * Both fields are required. A missing field or a non-numeric code produces a JsError listing
   * every failing path, since `and` accumulates errors rather than stopping at the first. Being
   * implicit, it is picked up wherever a Reads[(Int, Double)] is needed in this class.
   */
  implicit val operationReads: Reads[(Int, Double)] = (
    (JsPath \ "id").read[Int] and
    (JsPath \ "code").read[Double]
    ).tupled

  /**
   * Same shape with a list of ids: {"ids": [4, 7], "code": 2.5} yields (Seq(4, 7), 2.5). An empty
   * array reads as an empty Seq and still succeeds, while a single non-integer element fails the
   * whole read. Its tuple type differs from operationReads, so the two implicits never compete for
   * the same lookup.
   */
  implicit val operationGroupReads: Reads[(Seq[Int], Double)] = (
    (JsPath \ "ids").read[Seq[Int]] and
    (JsPath \ "code").read[Double]
    ).tupled

  /**
   * Builds the whole station RPC table: the configuration, the STATION_RPC queue name, the
   * RPC_EXCHANGE exchange, and one tuple per routing key. Each tuple is (handler, routing key,
   * optional Reads, optional AquaparcOptions). The trailing underscore turns a method into a
   * function value, so every handler must take exactly (JsValue, Map[String, Any], String, String)
   * and return String, or this expression stops compiling. The Reads slot is None for keys whose
   * handler takes no typed payload. AquaparcOptions is set only on the few entries that carry
   * tags, a summary, a description and a SwaggerResponse type. Several keys share one Reads, so
   * changing that reader changes the accepted payload for all of them. For example,
   * ProblemSolutionUpdateInput.inputReads serves the contributor-link, accessibility-link and
   * problem-solution update keys. To add a route, append a tuple here with a method of the handler
   * shape.
   */
  override def initRPC3(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Reads[_]], Option[AquaparcOptions])]) = (configuration, StationRouting.STATION_RPC, RoutingStore.RPC_EXCHANGE, Seq(
    (monitoredStationsController.getMonitoredStations _,
      StationRouting.STATION_MONITORED_READ, Some(CommonReadUtil.userReads), None),
    (getAllTypes _, StationRouting.STATION_TYPES_ALL_READ, None, None),
    (qualitometerLinkController.getQualitometerLinks _,
      StationRouting.STATION_QUALITOMETER_LINK_ALL_READ, None, None),
    (qualitometerLinkController.getQualitometerLink _,
      StationRouting.STATION_QUALITOMETER_LINK_READ, Some(QualitometerLink.qualitomterLinkReads), None),
    (qualitometerLinkController.getStationsESU _,
      StationRouting.STATION_QUALITOMETER_ESU_READ, None, None),
    (stationLinkController.getStationLink _,
      StationRouting.STATION_LINK_READ, Some(stationLinkController.stationLinkReads), None),
    (stationLinkController.getDeeperStationLink _,
      StationRouting.STATION_DEEPER_LINK_READ, Some(stationLinkController.stationLinkReads), None),
    (stationLinkController.getAllStationLinks _,
      StationRouting.STATION_PROD_LINKS_ALL_READ, Some(stationLinkController.getAllProdReads), None),
    (stationLinkController.addStationLink _,
      StationRouting.STATION_LINK_CREATE, Some(StationLink.stationLinkFormat), None),
    (stationLinkController.deleteStationLink _,
      StationRouting.STATION_LINK_DELETE, Some(StationLink.stationLinkFormat), None),
    (stationLinkController.getAllContributorLinks _,
      StationRouting.STATION_CONTRIBUTOR_LINK_ALL_READ, Some(ProblemSolutionUpdateInput.inputReads), None),
    (stationLinkController.getAllAccessiblitiesLinks _,
      StationRouting.STATION_ACCESSIBILITIES_LINK_ALL_READ, Some(ProblemSolutionUpdateInput.inputReads), None),
    (stationLinkController.getLinkedStationEvents _,
      StationRouting.STATION_ASSOCIATED_EVENTS_READ, Some(stationLinkController.codeAndStationTypeRead), None),
    (stationLinkController.verifyPrelDataExists _,
      StationRouting.STATION_VERIFY_POINTPREL_USED, Some(stationLinkController.prelDataExists), None),
    (iaeauLearningController.getLearning _,
      StationRouting.STATION_IAEAU_LEARNING_READ, Some(iaeauLearningController.learningGetReads), None),
    (iaeauLearningController.createLearning _,
      StationRouting.STATION_IAEAU_LEARNING_CREATE, Some(IAEauLearning.format), None),
    (iaeauLearningController.updateLearning _,
      StationRouting.STATION_IAEAU_LEARNING_UPDATE, Some(IAEauLearning.format), None),
    (qualitometerLinkController.getQualitometerLinkStations _,
      StationRouting.STATION_QUALITOMETER_LINK_STATION_READ, Some(QualitometerLink.qualitomterLinkReads), None),
    (eventController.getEvents _,
      StationRouting.STATION_QUALITOMETER_EVENT_ALL_READ, Some(CommonReadUtil.idReadsDouble), None),
    (eventController.getAllEvents _,
      StationRouting.STATION_QUALITOMETER_EVENTS_ALL_READ, None, None),
    (eventController.getStationEventsByIds _,
      StationRouting.STATION_EVENTS_BYIDS_ALL_READ, Some(eventController.stationTypeAndIdsRead), None),
    (eventController.sendByMail _,
      StationRouting.STATION_QUALITOMETER_EVENT_SEND_BY_MAIL, Some(EventUtil.eventIdAndStationIdAndEmailRead), None),
    (piezometerController.getPiezometer _,
      StationRouting.STATION_PIEZOMETER_READ, Some(Station.reads), None),
    (piezometerController.getPiezometerWithId _,
      StationRouting.STATION_PIEZOMETER_ID_READ, Some(piezometerController.piezometerIdUserReads),
      Some(AquaparcOptions(
        tags =  Some("Stations"),
        summary = Some("Récupère un piézomètre"),
        description = Some("Permet de récupérer la description complète d'un piézo (Ecran description sur l'application)"),
        response = Some(SwaggerResponse[PiezometerWithLinks]())
      ))
    ),
    (piezometerController.getAllPiezometers _,
      StationRouting.STATION_PIEZOMETER_ALL_READ, Some(piezometerController.piezometerParamsUserReads),
      Some(AquaparcOptions(
        tags =  Some("Stations"),
        summary = Some("Récupère les piézomètres"),
        description = Some("Permet de récupérer la liste des piézomètres. Un autre appel permet d'avoir des infos plus détaillées sur un piézomètre précis."),
        response = Some(SwaggerResponse[Seq[PiezometerLight]]())
      ))
    ),
    (piezometerController.getPiezometerListSpecific _,
      StationRouting.STATION_PIEZOMETER_LIST_SPECIFIC_READ, Some(piezometerController.userReadsWithModule), None),
    (piezometerController.getPiezometersByIds _,
      StationRouting.STATION_PIEZOMETER_BY_IDS_READ, Some(piezometerController.piezometerIdsReads), None),
    (piezometerController.getAllPiezometersWithGeoOutput _,
      StationRouting.STATION_PIEZOMETER_GEO_OUTPUT, Some(piezometerController.userReadsWithModule), None),
    (piezometerController.getAllPiezometerCodes _,
      StationRouting.STATION_PIEZOMETER_CODES_ALL_READ, None, None),
    (piezometerController.createPiezometer _,
      StationRouting.STATION_PIEZOMETER_CREATE, Some(PiezometerWithLinks.format), None),
    (piezometerController.updatePiezometer _,
      StationRouting.STATION_PIEZOMETER_UPDATE, Some(Piezometer.piezometerWrites), None),
    (piezometerController.updatePiezometerLinks _,
      StationRouting.STATION_PIEZOMETER_LINKS_UPDATE, Some(piezometerController.linksRead), None),
    (piezometerController.deletePiezometer _,
      StationRouting.STATION_PIEZOMETER_DELETE, Some(piezometerController.piezometerIdReads), None),
    (piezometerController.deletePiezometerData _,
      StationRouting.STATION_PIEZOMETER_DATA_DELETE, Some(piezometerController.piezometerIdReads), None),
    (piezometerController.getAltimetrySystem _,
      StationRouting.STATION_PIEZOMETER_ALTIMETRYSYSTEM_READ, Some(Station.reads), None),
    (piezometerController.getLandmark _,
      StationRouting.STATION_PIEZOMETER_LANDMARK_READ, Some(Station.reads), None),
    (piezometerController.updateContact _,
      StationRouting.STATION_PIEZOMETER_CONTACT_UPDATE, Some(Piezometer.piezometerContactReads), None),
    (piezometerController.setAllContributorLinks _,
      StationRouting.STATION_PIEZOMETER_CONTRIBUTOR_UPDATE, Some(ContributorLinkInput.contributorLinksRead), None),
    (piezometerController.createContributorLinks _,
      StationRouting.STATION_PIEZOMETER_CONTRIBUTOR_CREATE, Some(ContributorLinkInput.contributorLinksRead), None),
    (piezometerController.updateLocalisation _,
      StationRouting.STATION_PIEZOMETER_LOCALISATION_UPDATE, Some(Piezometer.piezometerLocalisationReads), None),
    (piezometerController.getPiezometerByWaterShed _,
      StationRouting.STATION_PIEZOMETER_WATERSHED_READ, Some(Piezometer.piezometerWaterShedReads), None),
    (piezometerController.getPiezometerByWatermass _,
      StationRouting.STATION_PIEZOMETER_BY_WATERMASS_READ, Some(CommonReadUtil.codeReads), None),
    (piezometerController.getAllAccessibilities _,
      StationRouting.STATION_PIEZOMETER_ACCESSIBILITIES_ALL_READ, None, None),
    (piezometerController.updateAccessibilities _,
      StationRouting.STATION_PIEZOMETER_ACCESSIBILITIES_UPDATE, Some(piezometerController.piezometerAccessibilitiesReads), None),
    (piezometerController.createAccessibilities _,
      StationRouting.STATION_PIEZOMETER_ACCESSIBILITIES_CREATE, Some(piezometerController.piezometerAccessibilitiesReads), None),
    (natureController.getAll _, StationRouting.NATURE_ALL_READ, None, None),
    (natureController.getNature _, StationRouting.NATURE_READ, Some(Nature.natureReads), None),
    (filterStationController.getFilters _,
      StationRouting.FILTER_STATION_READ, Some(FilterStationInput.filterStationReads), None),
    (searchAnalysisController.searchAnalysisOfOperation _,
      StationRouting.STATION_OPERATION_ANALYSIS_ALL_READ, Some(QualityOperation.format), None),
    (searchAnalysisController.getAllAnalyseByGroupOperation _,
      StationRouting.STATION_GROUP_OPERATION_ANALYSIS_ALL_READ, Some(QualityOperation.format), None),
    (operationController.getAll _, StationRouting.STATION_OPERATION_ALL_READ, None, None),
    (operationController.getAllWithIds _, StationRouting.STATION_OPERATION_IDS_READ, Some(CommonReadUtil.idsRead), None),
    (piezometerController.getAllContributorLinks _,
      StationRouting.STATION_PIEZOMETER_CONTRIBUTOR_LINK_ALL_READ, Some(piezometerController.userReadsWithModule), None),
    (picturesController.getPictures _, StationRouting.STATION_PICTURE_READ, Some(picturesController.pictureRead), None),
    (filesController.getFiles _, StationRouting.STATION_FILES_READ, Some(filesController.fileRead), None),
    (filesController.getLastFiles _, StationRouting.STATION_LAST_FILES_READ, None, None),
    (filesController.getPictoFiles _, StationRouting.STATION_PICTO_READ, None, None),
    (eventController.addEvent _, StationRouting.STATION_QUALITOMETER_EVENT_CREATE, Some(QualitometerEventInput.reads), None),
    (eventController.updateEvent _, StationRouting.STATION_QUALITOMETER_EVENT_UPDATE, Some(QualitometerEvent.codeStationRead), None),
    (eventController.deleteEvent _, StationRouting.STATION_QUALITOMETER_EVENT_DELETE, Some(QualitometerEvent.codeStationRead), None),
    (eventController.getEvent _, StationRouting.STATION_QUALITOMETER_EVENT_READ, Some(eventController.qualitometerEventReads), None),
    (eventController.publishEvent _, StationRouting.STATION_QUALITOMETER_EVENT_FACEBOOK_PUBLISH, Some(EventInput.userRead), None),
    (analysisThresholdStationController.getAll _, StationRouting.STATION_THRESHOLD_ANALYSIS_ALL_READ, None, None),
    (analysisThresholdStationController.getAnalysisThresholdStation _, StationRouting.STATION_THRESHOLD_ANALYSIS_READ, Some(AnalysisThresholdStation.analysisThresholdStationReads), None),
    (analysisThresholdStationController.create _, StationRouting.STATION_THRESHOLD_ANALYSIS_CREATE, Some(AnalysisThresholdStation.analysisThresholdStationFullReads), None),
    (analysisThresholdStationController.updateQualityIndicators _, StationRouting.STATION_THRESHOLD_ANALYSIS_UPDATE, Some(QualityIndicatorInput.inputReads), None),
    (analysisThresholdStationController.delete _, StationRouting.STATION_THRESHOLD_ANALYSIS_DELETE, Some(AnalysisThresholdStation.analysisThresholdStationFullReads), None),
    (problemSolutionController.getAllProblems _,
      StationRouting.STATION_PROBLEM_ALL_READ, None, None),
    (problemSolutionController.getAllSolutions _,
      StationRouting.STATION_SOLUTION_ALL_READ, None, None),
    (problemSolutionController.getAllProblemSolutionLinks _,
      StationRouting.STATION_PROBLEM_SOLUTION_LINKS_ALL_READ, None, None),
    (dataTypeController.getAll _,
      StationRouting.DATATYPES_ALL_READ, None, None),
    (dataTypeController.getByProject _,
      StationRouting.DATATYPES_PROJECT_READ, Some(CommonReadUtil.codeReads), None),
    (dataTypeController.setByProject _,
      StationRouting.DATATYPES_UPDATE, Some(DataType.projectAndDataTypesReads), None),
    (exportTmpController.getAll _,
      StationRouting.EXPORT_TMP_ALL_READ, Some(exportTmpController.exportTmpReads), None),
    (exportTmpController.launchExportTmp _,
      StationRouting.EXPORT_TMP_RUN, Some(ExportTmp.format), None),
    (exportTmpController.deleteExportTmp _,
      StationRouting.EXPORT_TMP_DELETE, Some(ExportTmp.format), None),
    (problemSolutionController.updateProblemsSolutions _,
      StationRouting.STATION_PROBLEM_SOLUTION_UPDATE, Some(ProblemSolutionUpdateInput.inputReads), None),
    (referencialController.createContactAndUpdateStationContact _,
      StationRouting.STATION_CONTACT_CREATE_OFFLINE, Some(referencialController.stationContactReads), None),
    (referencialController.getPublicStation _, StationRouting.STATION_PUBLIC_ALL, None, None),
    (referencialController.getWatermassLinksWithNames _,
      StationRouting.STATION_WATERMASS_LINKS_WITH_NAMES, Some(referencialController.linksRead), None),
    (referencialController.getAquiferLinksWithNames _,
      StationRouting.STATION_AQUIFER_LINKS_WITH_NAMES, Some(referencialController.linksRead), None),
    (referencialController.getMinMaxLevelStats _,
      StationRouting.STATION_LEVEL_MIN_MAX_STATS, Some(referencialController.statsRead), None),
    (referencialController.getStationContributors _,
      StationRouting.STATION_CONTRIBUTORS_ALL_READ, Some(referencialController.contributorsRead), None),
    (mapSituationController.getAll _,
      StationRouting.MAP_SITUATION_ALL_READ, Some(mapSituationController.stationTypeReadsSwagger),
      Some(AquaparcOptions(
        tags =  Some("Cartes de Situation"),
        summary = Some("Récupère les cartes disponibles"),
        description = Some("Permet de récupérer toutes les cartes disponibles pour un type de station donné."),
        response = Some(SwaggerResponse[Seq[MapSituation]]())
      ))
    ),
    (mapSituationController.update _,
      StationRouting.MAP_SITUATION_UPDATE, Some(mapSituationController.mapSituationRead), None),
    (mapSituationController.create _,
      StationRouting.MAP_SITUATION_CREATE, Some(mapSituationController.mapSituationRead), None),
    (mapSituationController.launch _,
      StationRouting.MAP_SITUATION_LAUNCH, Some(CommonReadUtil.idAndStationTypeReads), None),
    (mapSituationController.delete _,
      StationRouting.MAP_SITUATION_DELETE, Some(mapSituationController.mapSituationRead), None),
    (mapSituationController.getMapSituationResults _,
      StationRouting.MAP_SITUATION_RESULTS, Some(mapSituationController.mapSituationResultsRead),
      Some(AquaparcOptions(
        tags =  Some("Cartes de Situation"),
        summary = Some("Récupère les résultats d'une carte."),
        description = Some("Permet de récupérer des statistiques de résultats sur le dernier calcul."),
        response = Some(SwaggerResponse[Seq[MapSituationResult]]())
      ))
    ),
    (mapSituationController.getMapSituationResultsDates _,
      StationRouting.MAP_SITUATION_RESULTS_DATES, Some(mapSituationController.resultsDatesRead), None),
    (mapSituationController.getMapSituationStationResults _,
      StationRouting.MAP_SITUATION_RESULTS_STATION, Some(mapSituationController.mapSituationStationResultsRead), None),
    (mapSituationController.getStationLastResults _,
      StationRouting.MAP_SITUATION_RESULTS_STATION_LAST, Some(mapSituationController.mapSituationLastResultsRead), None),
    (mapSituationController.getMapSituationStat _,
      StationRouting.MAP_SITUATION_GET_STATS, Some(mapSituationController.idAndStationTypeReadsSwagger),
      Some(AquaparcOptions(
        tags =  Some("Cartes de Situation"),
        summary = Some("Récupère des infos et statistiques sur une carte."),
        description = Some("Permet de récupérer des statistiques de résultats sur le dernier calcul."),
        response = Some(SwaggerResponse[Seq[MapSituationStat]]())
      ))
    ),
    (iaeauPredMeasuresController.getMeasuresWithMinHorizon _,
      StationRouting.STATION_PRED_MEASURES_READ, Some(iaeauPredMeasuresController.predWithHorizonRead), None),
    (filterStationController.getByWatershed _,
      StationRouting.STATION_BY_WATERSHED, Some(filterStationController.idsRead), None)
  ))

  /**
   * Returns the station type parameters as a JSON string. All four arguments are ignored, so every
   * caller gets the same result whatever the message, headers, module or user. They are there only
   * so the method fits the handler shape expected by initRPC3, where it is registered with no
   * Reads and no AquaparcOptions.
   */
  def getAllTypes(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // Json.toJson needs an implicit Writes for the type that StationTypeUtil.getParams returns,
    // resolved at compile time. Changing that return type requires a matching Writes in scope
    // here, otherwise this line no longer compiles.
    Json.toJson(StationTypeUtil.getParams).toString()
  }
}
