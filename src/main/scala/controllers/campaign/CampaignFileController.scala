/*
 * Serves the EDILABO export files and the stored file records of a campaign as JSON strings. Each
 * handler validates the incoming message into a campaign id and, on failure, logs the errors and
 * returns an error-code object. For EDILABO files, the export directory comes from the environment
 * and is walked recursively. Each match becomes a name, URL and modification time.
 */
package controllers.campaign

import java.io.File
import javax.inject.Inject

import domain.EDILABOFile
import fr.aquasys.daeau.campaign.itf.CampaignFileDao
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.{JsError, JsValue, Json}
import fr.aquasys.daeau.campaign.domain.input.CampaignInput

class CampaignFileController @Inject()(implicit logUtil: LogUtil, campaignFileDao: CampaignFileDao) {

  /**
    * Return the list of all EDILABO files associated with a campaign.
    *
    * @param message Encapsulate campaign's identifier
    * @return String Json representation of EDILABO campaign's files
    */
  def getEDILABOFile(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    message.validate(EDILABOFile.idRead).fold(
      error => {
        // Validation failures are logged in full, but the caller only receives code 400.
        logUtil.error(s"Error validate Json to get EDILABO files :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      id => {
        // Without EXPORT_EDILABO_DIRECTORY no listing is attempted and the reply is code 404.
        val directoryPath = sys.env.get("EXPORT_EDILABO_DIRECTORY")

        directoryPath match {
          case Some(path) =>
            val directory: File = new File(path)
            // mkdirs is true only when it creates the directory, so an existing one is not logged.
            if (directory.mkdirs()) logUtil.info("Create directory " + path)

            val pathFtp = sys.env.getOrElse("UPLOAD_DIRECTORY","")
            val pathContents = sys.env.getOrElse("URL_UTILS","")

            // The URL normalises separators to '/', strips UPLOAD_DIRECTORY and prefixes
            // URL_UTILS, e.g. "/up/edi/a_12_b.xml" with "/up" and "srv" gives
            // "srv/edi/a_12_b.xml".
            Json.toJson(recursiveListFiles(directory, id).map(f => EDILABOFile(f.getName, pathContents + f.getPath.replace(File.separatorChar, '/').replace(pathFtp, ""), f.lastModified))).toString()
          case None =>
            logUtil.error("Export directory for EDILABO undefined")
            Json.obj("error" -> 404).toString()
        }
      }
    )
  }

  // Files (not directories) below the given one whose path contains "_<id>_"
  private def recursiveListFiles(file: File, id: Int): Array[File] = {
    val files = file.listFiles
    // The match tests the whole path, so id 12 also selects every file under a directory named
    // like "x_12_y".
    val good = files filter (f => f.getPath.contains("_" + id + "_") && !f.isDirectory)
    good ++ (files filter (_.isDirectory) flatMap (f => recursiveListFiles(f, id)))
  }

  def getFiles(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    message.validate(CampaignInput.idRead).fold(
      error => {
        logUtil.error(s"Error validate Json to get campaign files :\n" + JsError.toJson(error).toString())
        // Invalid input here yields code 500, not the 400 used above.
        Json.obj("error" -> 500).toString()
      },
      id => {
        Json.toJson(campaignFileDao.getAll(id)).toString()
      }
    )
  }
}
