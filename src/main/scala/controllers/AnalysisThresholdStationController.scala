/*
 * Handles messages that read, list, create, update and delete analysis thresholds keyed by a
 * station type and a parameter code, and that update quality indicators in bulk. Each handler
 * validates the JSON message, calls the injected AnalysisThresholdStationDao, logs through the
 * implicit LogUtil and returns a JSON string instead of throwing. The headers, module and user
 * arguments are accepted but never read. Failures return an object holding only an "error" code:
 * 400 for invalid JSON, 404 for a missing record and 401 for a duplicate create.
 */
package controllers

import com.google.inject.Inject
import dao.searchAnalysis.itf.AnalysisThresholdStationDao
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import model.AnalysisThresholdStation.{analysisThresholdStationFullReads, analysisThresholdStationReads}
import model.input.QualityIndicatorInput
import model.input.QualityIndicatorInput.inputReads
import play.api.libs.json.{JsError, JsValue, Json}

/**
 * The DAO and the logger are implicit constructor parameters, so injection must supply both.
 */
class AnalysisThresholdStationController @Inject()()(implicit analysisThresholdStationDao : AnalysisThresholdStationDao,
	logUtil: LogUtil){

	def getAnalysisThresholdStation(message : JsValue, headers : Map[String, Any], module: String, user: String): String = {
		// The message is read as a pair: the first element is the station type and the second is
		// the parameter code.
		message.validate[(String, String)].fold(
			error => {
				logUtil.error("Error validate Json to get analysis threshold station :\n" + JsError.toJson(error).toString())
				Json.obj("error" -> 400 ).toString()
			},
			params => {
				analysisThresholdStationDao.get(params._1, params._2) match {
					case Some(analysisThresholdStation) =>
						logUtil.info("Analysis Threshold station of type " + params._1 + " to parameter " + params._2 + " found ")
						Json.toJson(analysisThresholdStation).toString()
					case None =>
						logUtil.error("Analysis Threshold station of type " + params._1 + " to parameter " + params._2 + " not found ")
						Json.obj("error" -> 404).toString()
				}
			})
	}

	/**
	 * The message is not read at all, and the result is whatever sequence the DAO returns,
	 * serialised as JSON.
	 */
	def getAll(message : JsValue, headers : Map[String, Any], module: String, user: String): String ={
		Json.toJson(analysisThresholdStationDao.getAll()).toString()
	}

	def update(message : JsValue, headers : Map[String, Any], module: String, user: String): String = {
		message.validate[model.AnalysisThresholdStation].fold(
			error => {
				logUtil.error("Error validate Json to get analysis threshold station :\n" + JsError.toJson(error).toString())
				Json.obj("error" -> 400 ).toString()
			},
			param => {
				// Checking for the record first means a missing key returns 404 and the DAO update
				// is never called.
				analysisThresholdStationDao.get(param.stationType, param.parameterCode) match {
					case Some(_) =>
						logUtil.info("Analysis Threshold station of type " + param.stationType + " to parameter " + param.parameterCode + " found ")
						val update = analysisThresholdStationDao.update(param)
						// Successful writes report counts in a fixed shape, here {"update": n,
						// "insert": 0}, so callers can read both keys on every success.
						Json.obj("update" -> update, "insert" -> 0).toString()
					case None =>
						logUtil.error("Analysis Threshold station of type " + param.stationType + " to parameter " + param.parameterCode + " not found ")
						Json.obj("error" -> 404).toString()
				}
			})
}

	def create(message : JsValue, headers : Map[String, Any], module: String, user: String): String = {
		message.validate[model.AnalysisThresholdStation].fold(
			error => {
				logUtil.error("Error validate Json to get analysis threshold station :\n" + JsError.toJson(error).toString())
				Json.obj("error" -> 400 ).toString()
			},
			param => {
				// The inverse check guards create: an existing key returns 401 and nothing is
				// inserted.
				analysisThresholdStationDao.get(param.stationType, param.parameterCode) match {
					case Some(_) =>
						logUtil.error("Analysis Threshold station of type " + param.stationType + " to parameter " + param.parameterCode + " already exists ")
						Json.obj("error" -> 401).toString()
					case None =>
						logUtil.info("Analysis Threshold station of type " + param.stationType + " to parameter " + param.parameterCode + " found ")
						val create = analysisThresholdStationDao.create(param)
						Json.obj("update" -> 0, "insert" -> create).toString()
				}
			})
	}

	def delete(message : JsValue, headers : Map[String, Any], module: String, user: String): String = {
		message.validate[(String, String)].fold(
			error => {
				logUtil.error("Error validate Json to get analysis threshold station :\n" + JsError.toJson(error).toString())
				Json.obj("error" -> 400 ).toString()
			},
			params => {
				analysisThresholdStationDao.get(params._1, params._2) match {
					case Some(_) =>
						logUtil.info("Analysis Threshold station of type " + params._1 + " to parameter " + params._2 + " found ")
						val delete = analysisThresholdStationDao.delete(params._1, params._2)
						// A deletion count is reported under "update", with "insert" fixed at 0.
						Json.obj("update" -> delete, "insert" -> 0).toString()
					case None =>
						logUtil.error("Analysis Threshold station of type " + params._1 + " to parameter " + params._2 + " not found ")
						Json.obj("error" -> 404).toString()
				}
			})
	}


	def updateQualityIndicators(message : JsValue, headers : Map[String, Any], module: String, user: String): String = {
		// If any element of the sequence fails validation, the whole batch is rejected and
		// ErrorUtil builds the error JSON, so no partial update happens.
		message.validate[Seq[QualityIndicatorInput]].fold(
			error => ErrorUtil.getJsonError(logUtil, "Can't validate quality indicators updates from json input"),
			input => Json.obj("update" -> analysisThresholdStationDao.updateQualityIndicators(input)).toString()
		)
	}

}
