package util

import java.io.File

import org.joda.time.{Duration, DateTime}

import scala.collection.immutable.Seq

object FolderUtil {

  /**
   * For a given folder, gives every file to \extensions
   * @param dir Folder to search files in
   * @param extensions Extensions wanted
   * @return List of file corresponding to extensions asked
   */
  def getListOfFilesWithExtensions(dir: File, extensions : Seq[String]): Seq[File] = {
    if(dir != null) {
      // listFiles returns null when dir is not a directory or cannot be read, which yields an
      // empty Seq here.
      if(dir.listFiles() != null)
        // Extensions are matched with endsWith on the file name, so matching is case-sensitive.
        dir.listFiles()
          .filter(_.isFile())
          .toSeq
          .filter(file => extensions.exists(file.getName.endsWith(_)))
      else
        Seq[File]()
    }else
      Seq[File]()
  }

  /**
   * From a list of files, keeps those whose name contains \expresssion followed by a space, an underscore or a dash
   * @param listOfFile Files to select from
   * @param expresssion Expression wanted
   * @return List of file corresponding to the expression
   */
  def getListOfFilesWithExpression(listOfFile: Seq[File], expresssion : String): Seq[File] = {
    // With expression "AB", "AB_1.txt" and "x AB-2" are kept, but "ABC.txt" and "AB.txt" are not.
    listOfFile.filter(file =>
      file.getName.contains(expresssion + " ") ||
      file.getName.contains(expresssion + "_") ||
      file.getName.contains(expresssion + "-"))
  }

  /**
   * For a given folder, gives every file into all folder and subfolder (extensions are not applied)
   * @param dir Folder to search files in
   * @param extensions Extensions wanted
   * @return List of files, or null when nothing was found
   */
  def getAllListOfFilesWithExtensions(dir: File, extensions: Seq[String]) : Seq[File] = {

    val listSubDirectory = recursiveListFiles(dir)
    var subDirectoryFiles: Seq[File] = null

    // Callers get null, not an empty Seq, when dir cannot be listed or holds nothing.
    if(listSubDirectory != null && listSubDirectory.length > 0) {
      val listFilesSubdir = listSubDirectory.flatMap {
        // Deleted between the recursiveListFiles() and here?
        case null                                   => Seq.empty
        case dir:File if dir.isDirectory            => Seq.empty // ignore full directories
        case file:File                              => Seq(file)
      }

      subDirectoryFiles = listFilesSubdir
    }

    subDirectoryFiles
  }

  /**
   * Gives every files contains in a folder and subfolder
   * @param dir Folder to search files in
   * @return Every file and folder found, or null when the folder can't be listed
   */
  def recursiveListFiles(dir: File): Seq[File] = {
    val these = dir.listFiles()
    if(these != null)
      // Direct entries come first, then each subdirectory's contents depth-first; directories
      // themselves are included in the result.
      these ++ these.filter(_.isDirectory).flatMap(recursiveListFiles)
    else
      these
  }

  /**
   * Get list of file from \listOfFile which are not older than \date
   * @param listOfFile List of file to select from
   * @param date Date to compare with
   * @return List of file not older than \date
   */
  def getListFromDate(listOfFile: Seq[File], date:DateTime): Seq[File] = {

    //function flter to list of file with modified time >= date
    def filterFunction(file:File) : Boolean = {
      if(file.lastModified() != null) {
        val dateFile = new DateTime(file.lastModified())
        val duration = new Duration(dateFile, date)
        // The duration is zero or negative when the file was modified at or after date; file at
        // 10:00 against date 09:00 gives -3600000 ms, so it is kept.
        duration.getMillis <= 0
      } else
        false
    }

    // A null list stays null rather than becoming empty.
    if(listOfFile != null){
      listOfFile.filter(file => filterFunction(file))
    }
    else{
      null
    }
  }

  /**
   * Function to lis every file in a folder
   * @param dir Folder to list
   * @return Every file in the folder
   */
  def getListOfFiles(dir: File):Seq[File] = {
    // dir must be a readable directory: listFiles returns null otherwise and filter then throws.
    dir.listFiles.filter(_.isFile).toSeq
  }
}
