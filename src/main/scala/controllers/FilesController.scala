/*
 * Answers file-listing requests by scanning directories named by environment variables for Word,
 * Excel and PDF documents and returning them as a JSON array of FileOutput. Each public handler
 * reads its directory and the URL_UTILS base URL, lists the allowed files through FolderUtil, may
 * narrow them by a search code or a 48-hour cutoff, and passes the list to one of the getOutputs
 * builders. The builders turn each file's path, relative to the upload directory, into a URL, take
 * a display name from getName, and add size and modification time. Results and validation errors
 * are both returned as JSON strings.
 */
package controllers

import java.io.File
import javax.inject.Inject

import domain.output.FileOutput
import fr.aquasys.rabbitmq.util.LogUtil
import org.joda.time.DateTime
import play.api.libs.json._
import _root_.util.FolderUtil._

class FilesController @Inject()(implicit logUtil: LogUtil) {
  /**
   * Requests to getFiles must carry a string field "code", which is passed as the expression to
   * getListOfFilesWithExpression.
   */
  val fileRead: Reads[String] = (JsPath \ "code").read[String]
  val directoryEnv = "UPLOAD_DIRECTORY"
  val pictoDirectory = "PICTO_DIRECTORY"
  val urlPictures = "URL_UTILS"
  /**
   * Extensions are listed in all-lower and all-upper case only, so a mixed-case name such as
   * ".Pdf" is not in the list.
   */
  val allowExtensions = Seq(".doc", ".DOC", ".docx", ".DOCX", ".xls", ".XLS", ".xlsx", ".XLSX", ".pdf", ".PDF")

  def getFiles(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(fileRead).fold(
      error => {
        logUtil.error(s"Error validate Json to get files :\n${JsError.toJson(error).toString()}")
        // A malformed request yields {"error":400} instead of throwing.
        Json.obj("error" -> 400).toString
      },
      result => {
        val headDir: String = System.getenv(directoryEnv)
        val urlPicturesEnv: String = System.getenv(urlPictures)

        val directory = new File(headDir)
        val listFiles: Seq[File] = getAllListOfFilesWithExtensions(directory, allowExtensions)

        // The type pattern matches any non-null sequence, empty ones included, so the second case
        // is taken only for null.
        listFiles match {
          case list: Seq[File] =>
            val listOfFilesWithExpression = getListOfFilesWithExpression(list, result)
            Json.toJson(getOutputs(listOfFilesWithExpression, urlPicturesEnv)).toString
          case _ =>
            logUtil.info(s"No files found in directory : $directory")
            Json.toJson(getOutputs(Nil, urlPicturesEnv)).toString
        }
      }
    )
  }

  def getLastFiles(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    val headDir: String = System.getenv(directoryEnv)
    val urlPicturesEnv: String = System.getenv(urlPictures)

    val directory = new File(headDir)
    val listFiles: Seq[File] = getAllListOfFilesWithExtensions(directory, allowExtensions)
    // The cutoff is 48 hours before the current time, in the default time zone.
    val dateToGetFile: DateTime = new DateTime().minusHours(48)

    val listFromDate: Seq[File] = getListFromDate(listFiles, dateToGetFile)
    listFromDate match {
      case listF: Seq[File] =>
        logUtil.error(s"Files found since $dateToGetFile")
        Json.toJson(getOutputsAllFiles(listF, headDir, urlPicturesEnv)).toString
      case _ =>
        logUtil.error(s"No files found since $dateToGetFile")
        Json.toJson(getOutputsAllFiles(null, headDir, urlPicturesEnv)).toString
    }
  }

  def getPictoFiles(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    val headDir: String = System.getenv(directoryEnv)
    val pictoDir: String = System.getenv(pictoDirectory)
    val urlPicturesEnv: String = System.getenv(urlPictures)

    val directory = new File(pictoDir)
    val listFiles: Seq[File] = getAllListOfFilesWithExtensions(directory, allowExtensions)

    listFiles match {
      case list: Seq[File] =>
        // The output list is built twice here, once for the log line and once for the reply.
        logUtil.info(s"Files found : ${Json.toJson(getOutputsPictoFiles(list, headDir, pictoDir, urlPicturesEnv)).toString}")
        Json.toJson(getOutputsPictoFiles(list, headDir, pictoDir, urlPicturesEnv)).toString
      case _ =>
        logUtil.info("Files not found")
        Json.toJson(getOutputsPictoFiles(null, headDir, pictoDir, urlPicturesEnv)).toString
    }
  }

  def getOutputs(list: Seq[File], url: String): Seq[FileOutput] = {
    list.map( file => {
      // Lower-cases the name, splits accented letters into base letter plus mark (NFD) and drops
      // the non-ASCII marks, so "Été_Note.PDF" becomes "ete_note.pdf" before getName.
      val normalizerName = java.text.Normalizer.normalize(file.getName.toLowerCase, java.text.Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "")
      val name = getName(normalizerName)
      val absolutePath = file.getAbsolutePath
      val headDir: String = System.getenv(directoryEnv)

      // Cuts the upload directory off by length. With UPLOAD_DIRECTORY "/data/up" and file
      // "/data/up/docs/a_b.pdf" this gives "/docs/a_b.pdf", and the URL is URL_UTILS +
      // "/docs/a_b.pdf".
      var listPathEnv = absolutePath.substring(headDir.length, absolutePath.length)

      listPathEnv = listPathEnv.replaceAll("\\\\", "/")

      // The remainder is empty only when the absolute path is as long as the upload directory; the
      // bare file name is used then.
      if(!listPathEnv.isEmpty) {
        FileOutput(url + listPathEnv, name, file.length(), file.lastModified())
      } else {
        FileOutput(url + file.getName, name, file.length(), file.lastModified())
      }
    })
  }

  def getOutputsAllFiles(list: Seq[File], headDir: String, url: String): Seq[FileOutput] = {
    list match {
      case listNotEmpty: Seq[File] =>
        listNotEmpty.map( file => {
          val normalizerName = java.text.Normalizer.normalize(file.getName.toLowerCase, java.text.Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "")
          val name = getName(normalizerName)

          // Only paths containing the upload directory are made relative; others keep just the
          // file name. Turning backslashes into slashes leaves headDir's length unchanged, so the
          // cut position stays the same.
          val filePathName = if (file.getPath.contains(headDir)) {
            var pathFileGet = ""
            var headDirP = headDir
            headDirP = headDirP.replaceAll("\\\\", "/")

            pathFileGet = file.getPath.substring(headDirP.length, file.getPath.length)
            pathFileGet = pathFileGet.replaceAll("\\\\", "/")

            pathFileGet
          } else {
            file.getName
          }
          FileOutput(url + filePathName, name, file.length(), file.lastModified())
        })
      case _ =>
        // A null list gives an empty sequence.
        Seq().map( file => {
          FileOutput("", "", 0, 0)
        })
    }
  }

  def getOutputsPictoFiles(list: Seq[File], headDir: String, pictoDir: String, url: String): Seq[FileOutput] = {
    list match {
      case listNotEmpty: Seq[File] =>
        listNotEmpty.map( file => {
          val normalizerName = java.text.Normalizer.normalize(file.getName.toLowerCase, java.text.Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "")
          val name = getName(normalizerName)

          // The test checks for the picto directory, but the cut uses the upload directory's
          // length. The result is the path relative to UPLOAD_DIRECTORY, with doubled slashes
          // collapsed and backslashes turned into slashes.
          val filePathName = if (file.getPath.contains(pictoDir)) {
            var pathFileGet = ""
            var headDirP = headDir
            headDirP = headDirP.replaceAll("\\\\", "/")

            pathFileGet = file.getPath.substring(headDirP.length, file.getPath.length)
            pathFileGet = pathFileGet.replaceAll("//", "/")
            pathFileGet = pathFileGet.replaceAll("\\\\", "/")

            pathFileGet

          } else {
            file.getName
          }
          FileOutput(url + filePathName, name, file.length(), file.lastModified())
        })
      case _ =>
        // A null list gives an empty sequence.
        Seq().map( file => {
          FileOutput("", "", 0, 0)
        })
    }
  }

  // Takes the part after the first "_" (or space) of the base name, else the whole file name
  def getName(nameFile: String): String = {
    // Trace: "rapport_annuel.pdf" splits into ["rapport_annuel","pdf"], then on "_" into
    // ["rapport","annuel"], and "annuel" is returned. "a_b_c.pdf" returns only "b", and a name
    // without a dot is returned whole.
    val splitName = nameFile.split("\\.")

    splitName match {
      case split if split.length > 1 =>
        val splitNameUnderscore = splitName(0).split("_")
        val splitNameSpace = splitName(0).split(" ")

        splitNameUnderscore match {
          case splitUnderscore if splitUnderscore.length > 1 =>
            splitNameUnderscore(1)
          case splitUnderscore if splitUnderscore.length <= 1 =>
            splitNameSpace match {
              case splitSpace if splitSpace.length > 1 =>
                splitNameSpace(1)
              case splitSpace if splitSpace.length <= 1 =>
                nameFile
            }
        }
      case _ =>
        nameFile
    }
  }
}
