/*
 * Finds picture files for a requested code and describes each as a PictureOutput with a public
 * URL, display name, size and modification time. getPictures reads the folder from
 * PICTURES_DIRECTORY, keeps files with an allowed extension and narrows them by the code through
 * FolderUtil. It then hands them to getOutputs, which builds URLs from URL_UTILS and from paths
 * relative to UPLOAD_DIRECTORY.
 */
package controllers

import java.io.File
import java.text.Normalizer.{Form, normalize}
import javax.inject.Inject

import domain.output.PictureOutput
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json._
import _root_.util.FolderUtil

class PicturesController @Inject() (implicit logUtil: LogUtil) {

  val pictureRead : Reads[String] = (JsPath \ "code").read[String]
  val directoryEnv : String = "UPLOAD_DIRECTORY"
  val dirPicturesEnv : String = "PICTURES_DIRECTORY"
  val urlPictures : String = "URL_UTILS"
  val allowExtensions : Seq[String] = Seq(".jpg", ".JPG", ".jpeg", ".JPEG", ".png", ".PNG", ".gif", ".GIF",
    ".img", ".IMG", ".jpe", ".JPE", ".bmp", ".BMP", ".tif", ".TIF")

  def getPictures(message : JsValue, headers: Map[String, Any], module : String, user : String) : String = {

    message.validate(pictureRead).fold(
      error => {
        logUtil.error("Error validate Json to get pictures :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      code => {
        val directory = new File(System.getenv(dirPicturesEnv))

        val listFiles : Seq[File] = FolderUtil.getListOfFilesWithExtensions(directory, allowExtensions)
        // A null listing still answers with an empty JSON array, not an error.
        if(listFiles != null){
          val listOfFilesWithExpression = FolderUtil.getListOfFilesWithExpression(listFiles, code)
          Json.toJson(getOutputs(listOfFilesWithExpression, System.getenv(urlPictures))).toString()
        } else {
          logUtil.info("No files found in directory : " + directory)
          Json.toJson(getOutputs(Nil, System.getenv(urlPictures))).toString()
        }
      }
    )
  }

  def getOutputs(list : Seq[File], url : String) : Seq[PictureOutput] = {
    list.map { file =>

      logUtil.info("File : " + file.getAbsolutePath)

      // Lower-casing, NFD decomposition and dropping non-ASCII characters strip accents, so
      // "Été_Pont.JPG" becomes "ete_pont.jpg".
      val normalizerName: String = normalize(file.getName.toLowerCase, Form.NFD)
        .replaceAll("[^\\p{ASCII}]", "")
      val name: String = getName(normalizerName)

      // Only the length of UPLOAD_DIRECTORY is cut from the front, so each file is assumed to lie
      // under it. With /up, the file /up/site/a.jpg gives /site/a.jpg, and backslashes are then
      // turned into slashes.
      var listPathEnv = file.getAbsolutePath.substring(System.getenv(directoryEnv).length, file.getAbsolutePath.length)
      listPathEnv = listPathEnv.replaceAll("\\\\", "/")

      if(!listPathEnv.isEmpty){
        new PictureOutput(url + listPathEnv,  name, file.length, file.lastModified())
      } else {
        new PictureOutput(url + file.getName,  name, file.length, file.lastModified())
      }
    }
  }

  /**
   * Takes the text before the first dot and returns its second underscore-separated token, else
   * its second space-separated token, else the whole name unchanged: "ete_pont.jpg" gives "pont",
   * "a_b_c.jpg" gives "b", "photo.jpg" gives "photo.jpg".
   */
  def getName(nameFile : String) : String ={
    val splitName = nameFile.split("\\.")
    if(splitName.length > 1){
      val splitNameUnderscore = splitName(0).split("_")
      val splitNameSpace = splitName(0).split(" ")

      if(splitNameUnderscore.length > 1){
        splitNameUnderscore(1)
      } else if (splitNameSpace.length >1){
        splitNameSpace(1)
      } else {
        nameFile
      }
    } else {
      nameFile
    }
  }

}
