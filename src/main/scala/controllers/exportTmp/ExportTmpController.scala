/*
 * Serves message-driven requests on temporary exports: listing a user's exports for a station type
 * with each file's size on disk, recording a new export and running its job over RPC, and deleting
 * an export. Each handler parses the JSON message and returns a JSON string; bad input is logged
 * and answered with {"error":400}. Launching stores the record before the job runs, so the record
 * remains even if the job lookup or RPC fails.
 */
package controllers.exportTmp

import java.io.File

import fr.aquasys.daeau.export.exportTmp.{ExportTmp, ExportTmpDao}
import fr.aquasys.daeau.job.itf.JobDao
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.JobRouting
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.FileUtil
import javax.inject.{Inject, Singleton}
import play.api.libs.functional.syntax._
import play.api.libs.json.{Reads, JsPath, JsValue, Json}

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.language.postfixOps
import scala.util.Try

@Singleton
class ExportTmpController @Inject()(implicit logUtil: LogUtil, exportTmpDao: ExportTmpDao, jobDao: JobDao) extends Producer {

  /**
   * Parses the message into a (stationType, user) pair, passed to the DAO in that order.
   */
  val exportTmpReads: Reads[(String,String)] = (
    (JsPath \ "stationType").read[String] and
      (JsPath \ "user").read[String]
    ).tupled

  def getAll(message: JsValue, headers: Map[String, Any], module: String, user: String): String ={
    message.validate[(String,String)](exportTmpReads).fold(
      error => {
        logUtil.error("Error validate Export Params : " + error.toString())
        Json.obj("error" -> 400).toString()
      },
      input => {
        // Read only after parsing succeeds, so a missing UPLOAD_DIRECTORY throws for valid
        // requests only.
        val dirTmp = sys.env.getOrElse("UPLOAD_DIRECTORY", throw new Exception("UPLOAD_DIRECTORY is not in env"))
        val exports = exportTmpDao.get(input._1,input._2).map { exp: ExportTmp =>
          // Exports without a file path are returned as stored; the others gain a fileSize field.
          if(exp.filePath.isEmpty) {
            Json.toJson(exp)
          } else {
            // size of the exported file, absent when it cannot be read
            val fileSize = Try(new File(FileUtil.toPath(dirTmp +  exp.filePath.getOrElse("")).dropRight(1)).length).toOption
            Json.toJson(exp).as[play.api.libs.json.JsObject] ++ Json.obj("fileSize" -> fileSize)
          }
        }
        Json.toJson(exports).toString()
      }
    )
  }

  def launchExportTmp(message: JsValue, headers: Map[String, Any], module: String, user: String): String ={
    message.validate[ExportTmp].fold(
      error => {
        logUtil.error("Error validate Export Params : " + error.toString())
        Json.obj("error" -> 400).toString()
      },
      exportTmp => {
        val id = exportTmpDao.create(exportTmp)

        // Without a jobId in the message, scheduled exports use job -20 and the rest job -2.
        val defaultJob = if(exportTmp.scheduledOnJob.contains(true)) -20 else -2
        val jobId = exportTmp.jobId.getOrElse(defaultJob)
        val job = jobDao.find(jobId).getOrElse(throw new Exception("Export Tmp job not found : " + jobId))
        // Gives a scheduled export's job a fixed cron only when it has none; an existing cron is
        // kept.
        if(exportTmp.scheduledOnJob.contains(true) && job.cron.isEmpty){
          jobDao.update(job.copy(cron = Some("0 0 23 * * ? *")))
        }

        val jobinput = Json.obj("id" -> jobId, "user" -> exportTmp.login ).toString()
        // Blocks up to five minutes for the reply; a timeout throws instead of returning JSON.
        val res = Await.result(sendRPC[JsValue](JobRouting.JOB_EXECUTE_RPC, jobinput), 5 minutes)
        if ((res \ "error").asOpt[String].isDefined) {
          res.toString()
        } else {
          Json.obj("message" -> "Export launched", "id" -> id).toString()
        }
      }
    )
  }

  def deleteExportTmp(message: JsValue, headers: Map[String, Any], module: String, user: String): String ={
    message.validate[ExportTmp].fold(
      error => {
        logUtil.error("Error validate Export Params : " + error.toString())
        Json.obj("error" -> 400).toString()
      },
      exportTmp =>{
        // Only the id is used, yet the whole export must still validate.
        val delete = exportTmpDao.delete(exportTmp.id)
        Json.obj("delete" -> delete).toString()
      }
    )
  }
}
