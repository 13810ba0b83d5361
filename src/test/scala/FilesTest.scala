/*
 * Runs the file-serving, data-type and temporary-export RPC routes against a real folder tree
 * built once in a temp directory. The companion object's lazy upload value writes the sample files
 * and points the folder variables and URL_UTILS at them through processEnv. Only after that does
 * it start JobService. Every test reaches the service through rpc, which forces that setup first.
 * Returned file URLs are compared as url plus the path relative to upload, and requests missing a
 * required field are expected to answer error400.
 */
import anorm.SqlParser.{scalar, str}
import fr.aquasys.job.JobService
import fr.aquasys.rabbitmq.api.constant.{CampaignRouting, StationRouting}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsArray, JsValue, Json}
import support.TestApp

import java.io.File
import java.nio.file.{Files, Path}

object FilesTest {
  /** The process environment as a mutable map, so the test sets the folders the service reads. */
  private def processEnv: java.util.Map[String, String] = {
    // Reads the JVM's single Unsafe instance from its static field. It then reads the private "m"
    // field of the map System.getenv returns, which holds the map that view wraps, so puts and
    // removes on it show in later getenv calls in this JVM.
    val f = classOf[sun.misc.Unsafe].getDeclaredField("theUnsafe")
    f.setAccessible(true)
    val unsafe = f.get(null).asInstanceOf[sun.misc.Unsafe]
    val env = System.getenv()
    unsafe.getObject(env, unsafe.objectFieldOffset(env.getClass.getDeclaredField("m"))).asInstanceOf[java.util.Map[String, String]]
  }

  /**
   * Prefix the service puts before each relative path; expected URLs are built from it, such as
   * url + "/pictures/H77_pont.jpg".
   */
  val url = "http://files.test"
  /**
   * Lazy so the tree and the environment are set up once, on the first rpc call, and before
   * JobService.start reads its configuration.
   */
  lazy val upload: Path = {
    val up = Files.createTempDirectory("h-files").resolve("upload")
    // Creates the parent folders, then writes the content. daysAgo moves the modification time
    // back 86400000 ms per day, so 3 gives a file 259200000 ms old.
    def file(path: String, content: String = "x", daysAgo: Int = 0): Unit = {
      val f = up.resolve(path)
      Files.createDirectories(f.getParent)
      Files.writeString(f, content)
      f.toFile.setLastModified(System.currentTimeMillis - daysAgo * 86400000L)
    }
    // Near-miss names are seeded on purpose: H770_x.jpg and HF880_x.pdf share a prefix with H77
    // and HF88, and dem_123_c.xml shares one with id 12. H77_note.txt is also left out by the
    // pictures read.
    Seq("pictures/H77_pont.jpg", "pictures/H77_Étang.JPG", "pictures/H770_x.jpg", "pictures/H77_note.txt",
      "docs/HF88_rapport.pdf", "docs/HF88 Été.docx", "docs/HF880_x.pdf", "picto/p_station.pdf",
      "edilabo/dem_12_a.xml", "edilabo/lab/dai_12_b.xml", "edilabo/dem_123_c.xml").foreach(file(_))
    // The only old file. It checks that the last-files read leaves out a file three days old while
    // the same station's newer documents stay in.
    file("docs/HF88_old.pdf", daysAgo = 3)
    // Five bytes of content, which the exports test expects back as fileSize 5.
    file("exports/h_export.csv", "12345")
    // UPLOAD_DIRECTORY is the bare temp path and the others are its subfolders, so returned URLs
    // keep the subfolder name.
    Seq("UPLOAD_DIRECTORY" -> "", "PICTURES_DIRECTORY" -> "/pictures", "PICTO_DIRECTORY" -> "/picto",
      "EXPORT_EDILABO_DIRECTORY" -> "/edilabo").foreach { case (k, v) => processEnv.put(k, up.toString + v) }
    processEnv.put("URL_UTILS", url)
    JobService.start(TestApp.app.configuration)
    up
  }
  /**
   * Evaluating upload first means the files and variables exist before any message is sent.
   */
  def rpc(key: String, message: JsValue): JsValue = { upload; TestApp.rpc(key, message) }
  /**
   * Takes the url field of each element of a reply array.
   */
  def urls(reply: JsValue): Seq[String] = reply.as[JsArray].value.map(f => (f \ "url").as[String]).toSeq
  val error400: JsValue = Json.obj("error" -> 400)
}

class FilesTest {
  import FilesTest._

  @Test def dataTypes(): Unit = {
    val two = Json.obj("project" -> "h_proj", "dataTypes" -> Json.arr(
      Json.obj("id" -> 1, "label" -> "Profondeur", "unit" -> "m", "numberDecimal" -> 2), Json.obj("id" -> 2, "label" -> "Cote")))
    // The update answers with the number of data types it stored.
    assertEquals(Json.toJson(2), rpc(StationRouting.DATATYPES_UPDATE, two))
    val read = rpc(StationRouting.DATATYPES_PROJECT_READ, Json.obj("code" -> "h_proj"))
    assertEquals(Seq("Profondeur", "Cote"), read.as[JsArray].value.map(d => (d \ "label").as[String]).toSeq)
    assertEquals("m", (read(0) \ "unit").as[String])
    // Storing one type for the project replaces the earlier two, so the next read returns only id
    // 3.
    val one = Json.obj("project" -> "h_proj", "dataTypes" -> Json.arr(Json.obj("id" -> 3, "label" -> "Débit")))
    assertEquals(Json.toJson(1), rpc(StationRouting.DATATYPES_UPDATE, one))
    assertEquals(Seq(3), rpc(StationRouting.DATATYPES_PROJECT_READ, Json.obj("code" -> "h_proj")).as[JsArray].value.map(d => (d \ "id").as[Int]).toSeq)
    val all = rpc(StationRouting.DATATYPES_ALL_READ, Json.obj()).as[JsArray].value
    assertEquals(Seq("Débit"), all.filter(d => (d \ "project").asOpt[String].contains("h_proj")).map(d => (d \ "label").as[String]).toSeq)
    // Each route lacking its required field answers 400: the code for the read, and the dataTypes
    // list for the update.
    assertEquals(error400, rpc(StationRouting.DATATYPES_PROJECT_READ, Json.obj()))
    assertEquals(error400, rpc(StationRouting.DATATYPES_UPDATE, Json.obj("project" -> "h_proj")))
  }

  @Test def temporaryExports(): Unit = {
    val export = Json.obj("login" -> "h_user", "stationType" -> "h_piezo", "exportType" -> "csv")
    // The reply carries a message and the id of the new exports_tmp row.
    val launched = rpc(StationRouting.EXPORT_TMP_RUN, export)
    assertEquals("Export launched", (launched \ "message").as[String])
    val id = (launched \ "id").as[Int]
    assertEquals("h_user", TestApp.query("select login from exports_tmp where id = {id}", str("login").single, "id" -> id))
    // With scheduledOnJob the service writes job -20 with a Quartz cron firing at 23:00:00 every
    // day.
    val scheduled = rpc(StationRouting.EXPORT_TMP_RUN, export ++ Json.obj("scheduledOnJob" -> true))
    assertEquals("Export launched", (scheduled \ "message").as[String])
    assertEquals("0 0 23 * * ? *", TestApp.query("select cron from jobs where id = -20", str("cron").single))
    // An unknown jobId fails with 500, yet its row is still counted below.
    assertEquals(Json.obj("error" -> 500), rpc(StationRouting.EXPORT_TMP_RUN, export ++ Json.obj("jobId" -> 987654)))
    assertEquals(error400, rpc(StationRouting.EXPORT_TMP_RUN, Json.obj("login" -> "h_user")))

    // Points the row at the five-byte file under upload so the list can report its size.
    TestApp.exec("update exports_tmp set chemin_fichier = '/exports/h_export.csv' where id = {id}", "id" -> id)
    val all = rpc(StationRouting.EXPORT_TMP_ALL_READ, Json.obj("stationType" -> "h_piezo", "user" -> "h_user")).as[JsArray].value
    // Three rows: the plain run, the scheduled run and the run whose job was missing.
    assertEquals(3, all.size) // the export is recorded before its job is looked for
    assertEquals(5, (all.find(e => (e \ "id").as[Int] == id).get \ "fileSize").as[Int])
    assertEquals(error400, rpc(StationRouting.EXPORT_TMP_ALL_READ, Json.obj("user" -> "h_user")))

    // Deleting takes the same fields as running plus id; sending only id answers 400.
    assertEquals(Json.obj("delete" -> 1), rpc(StationRouting.EXPORT_TMP_DELETE, export ++ Json.obj("id" -> id)))
    assertEquals(0, TestApp.query("select count(*) from exports_tmp where id = {id}", scalar[Int].single, "id" -> id))
    assertEquals(error400, rpc(StationRouting.EXPORT_TMP_DELETE, Json.obj("id" -> id)))
  }

  @Test def stationPictures(): Unit = {
    val pictures = rpc(StationRouting.STATION_PICTURE_READ, Json.obj("code" -> "H77"))
    // H770_x.jpg and H77_note.txt are left out, while the upper-case .JPG extension is kept.
    assertEquals(Set(s"$url/pictures/H77_pont.jpg", s"$url/pictures/H77_Étang.JPG"), urls(pictures).toSet)
    // Names drop the code, separator and extension, lose accents and are lowercased: H77_Étang.JPG
    // gives "etang".
    assertEquals(Set("pont", "etang"), pictures.as[JsArray].value.map(p => (p \ "name").as[String]).toSet)
    assertEquals(error400, rpc(StationRouting.STATION_PICTURE_READ, Json.obj()))
  }

  @Test def stationFiles(): Unit = {
    val files = rpc(StationRouting.STATION_FILES_READ, Json.obj("code" -> "HF88"))
    // A space also works as the separator: "HF88 Été.docx" is listed and named "ete".
    assertEquals(Set("docs/HF88_rapport.pdf", "docs/HF88 Été.docx", "docs/HF88_old.pdf").map(s"$url/" + _), urls(files).toSet)
    assertEquals(Set("rapport", "ete", "old"), files.as[JsArray].value.map(p => (p \ "name").as[String]).toSet)
    assertEquals(error400, rpc(StationRouting.STATION_FILES_READ, Json.obj()))
    // Last files are read without a code and must hold recent documents only.
    val last = urls(rpc(StationRouting.STATION_LAST_FILES_READ, Json.obj()))
    assertTrue(last.contains(s"$url/docs/HF88_rapport.pdf"))
    assertFalse(last.contains(s"$url/docs/HF88_old.pdf"))
    assertEquals(Seq(s"$url/picto/p_station.pdf"), urls(rpc(StationRouting.STATION_PICTO_READ, Json.obj())))
  }

  @Test def edilaboFiles(): Unit = {
    val files = rpc(CampaignRouting.EDILABO_FILE_ALL_READ, Json.obj("id" -> 12))
    // The search goes into subfolders, so lab/dai_12_b.xml matches. dem_123_c.xml does not, so the
    // id must be a whole segment between underscores.
    assertEquals(Set(s"$url/edilabo/dem_12_a.xml", s"$url/edilabo/lab/dai_12_b.xml"), urls(files).toSet)
    // Unlike station files, EDILABO names are the full file name with its extension.
    assertEquals(Set("dem_12_a.xml", "dai_12_b.xml"), files.as[JsArray].value.map(f => (f \ "name").as[String]).toSet)
    assertEquals(error400, rpc(CampaignRouting.EDILABO_FILE_ALL_READ, Json.obj("id" -> "x")))
    // remove returns the old path, which the finally block puts back so other tests still find the
    // folder. Without the variable the read answers 404.
    val dir = processEnv.remove("EXPORT_EDILABO_DIRECTORY")
    try assertEquals(Json.obj("error" -> 404), rpc(CampaignRouting.EDILABO_FILE_ALL_READ, Json.obj("id" -> 12)))
    finally processEnv.put("EXPORT_EDILABO_DIRECTORY", dir)
  }
}
