/*
 * Routes campaign requests coming from the messaging layer to five sub-controllers that handle
 * campaigns, campaign stations, parameters, planning and files. MainCampaignController receives
 * those controllers through injection, and its single override, initRPC2, returns them to RPC2 as
 * a routing table. Each entry pairs a routing-key constant from CampaignRouting with a function
 * that passes the message, headers, module and user to one sub-controller method, whose String
 * result is the reply. Each entry also carries the runtime class of a JSON reader and no
 * AquaparcOptions. The class holds no state of its own, so every request's work happens inside the
 * sub-controller that the routing key selects.
 */
package controllers

import javax.inject.Inject

import controllers.campaign._
import domain.EDILABOFile
import fr.aquasys.daeau.campaign.domain.input.CampaignInput._
import fr.aquasys.daeau.campaign.domain.input.{CampaignParameterInput, CampaignPlanInput, CampaignStationInput, QualityCampaignInput}
import fr.aquasys.rabbitmq.api.constant.CampaignRouting._
import fr.aquasys.rabbitmq.api.{AquaparcOptions, RPC2}
import play.api.Configuration
import play.api.libs.json.JsValue

/**
 * The whole constructor parameter list is implicit, so each injected controller and the
 * Configuration are also in implicit scope in the class body. configuration is the only one used
 * directly rather than through a handler: it becomes the first element of the tuple that initRPC2
 * returns.
 */
class MainCampaignController @Inject()(implicit campaignController: CampaignController,
                                       campaignStationController: CampaignStationController,
                                       campaignParameterController: CampaignParameterController,
                                       campaignFileController: CampaignFileController,
                                       campaignPlanningController: CampaignPlanningController,
                                       configuration: Configuration) extends RPC2 {

  /**
   * The tuple is the RPC name CAMPAIGN_RPC, the shared RPC exchange name, and 28 handler entries.
   * Every handler has the same four-argument shape and forwards its arguments unchanged, so adding
   * a route means adding a tuple with a new routing key, a method that accepts those four
   * arguments, and the reader whose class matches the message body. The third element is the
   * reader object's getClass, not the reader itself. Some keys share a reader (idRead appears in
   * eight entries). Some readers are members of campaignController, such as idCampaign,
   * queryParamsReader and readCampaignAndPlan. CAMPAIGN_LINK_OPERATION goes to
   * campaignStationController.linkStation, while CAMPAIGN_UNLINK_OPERATION goes to
   * campaignController.unlinkOperation.
   */
  override def initRPC2() : (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])]) =
    (configuration, CAMPAIGN_RPC, fr.aquasys.rabbitmq.api.RoutingStore.RPC_EXCHANGE, Seq(
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) => campaignController.getAll(message, headers, module, user), CAMPAIGN_ALL_READ, Some(stationTypeAndUserRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) => campaignController.get(message, headers, module, user), CAMPAIGN_READ, Some(idAndUserRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) => campaignController.getByStation(message, headers, module, user), CAMPAIGN_BY_STATION_ALL_READ, Some(stationTypeAndIdAndUserRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) => campaignController.insert(message, headers, module, user), CAMPAIGN_CREATE, Some(campaignAndStationTypeAndUserRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) => campaignController.update(message, headers, module, user), CAMPAIGN_UPDATE, Some(campaignAndIdAndUserRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) => campaignController.insertQuality(message, headers, module, user), QUALITY_CAMPAIGN_INSERT, Some(QualityCampaignInput.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) => campaignController.updateQuality(message, headers, module, user), QUALITY_CAMPAIGN_UPDATE, Some(QualityCampaignInput.updateRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) => campaignController.delete(message, headers, module, user), CAMPAIGN_DELETE, Some(idRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) => campaignController.getCampaignsProgress(message, headers, module, user), CAMPAIGN_PROGRESS_ALL_READ, Some(stationTypeAndUserRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) => campaignController.getCampaignProgress(message, headers, module, user), CAMPAIGN_PROGRESS_READ, Some(stationTypeAndIdRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) => campaignController.getCampaignVisits(message, headers, module, user), CAMPAIGN_VISIT_ALL_READ, Some(campaignController.idCampaign.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) => campaignController.deleteVisit(message, headers, module, user), CAMPAIGN_VISIT_DELETE, Some(campaignController.idInstallationAndCampaign.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) => campaignController.getInstallationCampaigns(message, headers, module, user), CAMPAIGN_INSTALLATION_ALL_READ, Some(campaignController.queryParamsReader.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) => campaignController.getCampaignsActions(message, headers, module, user), CAMPAIGN_VISIT_ACTION_ALL_READ, Some(campaignController.queryParamsReader.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) => campaignStationController.getAll(message, headers, module, user), CAMPAIGN_STATION_ALL_READ, Some(stationTypeAndUserRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) => campaignStationController.get(message, headers, module, user), CAMPAIGN_STATION_READ, Some(stationTypeAndIdAndUserRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) => campaignStationController.insert(message, headers, module, user), CAMPAIGN_STATION_CREATE, Some(CampaignStationInput.insertRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) => campaignStationController.delete(message, headers, module, user), CAMPAIGN_STATION_DELETE, Some(idRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) => campaignParameterController.get(message, headers, module, user), CAMPAIGN_PARAMETER_READ, Some(idRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>campaignParameterController.insert(message, headers, module, user), CAMPAIGN_PARAMETER_CREATE, Some(CampaignParameterInput.insertRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) => campaignPlanningController.get(message, headers, module, user), CAMPAIGN_PLANNING_READ, Some(CampaignPlanInput.idRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) => campaignPlanningController.insert(message, headers, module, user), CAMPAIGN_PLANNING_CREATE, Some(CampaignPlanInput.insertRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) => campaignFileController.getEDILABOFile(message, headers, module, user), EDILABO_FILE_ALL_READ, Some(EDILABOFile.idRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) => campaignFileController.getFiles(message, headers, module, user), CAMPAIGN_FILE_ALL_READ, Some(idRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) => campaignController.unlinkOperation(message, headers, module, user), CAMPAIGN_UNLINK_OPERATION, Some(idRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) => campaignStationController.linkStation(message, headers, module, user), CAMPAIGN_LINK_OPERATION, Some(idRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) => campaignController.getQualityFollowUp(message, headers, module, user), CAMPAIGN_QUALITY_FOLLOW_UP_READ, Some(idRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) => campaignController.getPlanningFollowUp(message, headers, module, user), CAMPAIGN_PLANNING_FOLLOW_UP_READ, Some(campaignController.readCampaignAndPlan.getClass), None)
    ))
}
