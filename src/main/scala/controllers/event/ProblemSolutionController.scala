/*
 * Exposes problem and solution data as JSON strings and applies batches of changes to it. The
 * three read handlers serialize what the DAO returns. updateProblemsSolutions first checks every
 * entry in the batch, and only passes the input to the DAO when no entry fails that check.
 */
package controllers.event

import javax.inject.Inject

import dao.problemSolution.ProblemSolutionDao
import domain.input.ProblemSolutionUpdateInput
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import play.api.libs.json.{JsValue, Json}

class ProblemSolutionController @Inject() (
      logUtil: LogUtil, problemSolutionDao: ProblemSolutionDao
  ){

  def getAllProblems(message : JsValue, headers: Map[String, Any], module: String, user: String) =
    Json.toJson(problemSolutionDao.getAllProblems).toString()

  def getAllSolutions(message : JsValue, headers: Map[String, Any], module: String, user: String) =
    Json.toJson(problemSolutionDao.getAllSolutions).toString()

  def getAllProblemSolutionLinks(message : JsValue, headers: Map[String, Any], module: String, user: String) =
    Json.toJson(problemSolutionDao.getAllProblemSolutionLinks).toString()

  def updateProblemsSolutions(message : JsValue, headers: Map[String, Any], module: String, user: String) = {
    // A JSON shape mismatch gives an error string from ErrorUtil without an explicit status code.
    message.validate[ProblemSolutionUpdateInput].fold(
      error =>
        ErrorUtil.getJsonError(logUtil, s"Can't validate problem and solution updates from json input"),
      input => {
        // updates and deletions need an id to target an existing entry
        val problemErrors = input.problemUpdates.filter(p => (p.updateType == "UPDATE" || p.updateType == "DELETE")
          && p.id.isEmpty)
        val solutionErrors = input.solutionUpdates.filter(s => (s.updateType == "UPDATE" || s.updateType == "DELETE")
          && s.id.isEmpty)

        // For example, one problem with updateType "DELETE" and no id rejects the whole batch, so
        // its valid entries are not applied either.
        if(problemErrors.isEmpty && solutionErrors.isEmpty) {
          // The DAO result is returned under the "update" key.
          Json.obj("update" -> problemSolutionDao.updateProblemsSolutions(input)).toString()
        } else {
          ErrorUtil.getJsonError(logUtil, s"update or delete of problem/solution without specifying id", 400)
        }
      }

    )
  }
}
