// Stand-in for the maker's shared library: a temporary export asked by a user (row of exports_tmp), written from its callers in this project.
package fr.aquasys.daeau.export.exportTmp

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json._

/**
  * An export of stations of one type for a user. The job service runs it (job `jobId`, else the default
  * export job) and fills `filePath` (relative to UPLOAD_DIRECTORY) and `status`. `id` is 0 until recorded.
  */
case class ExportTmp(id: Int = 0, login: String, stationType: String, exportType: Option[String] = None,
                     params: Option[String] = None, filePath: Option[String] = None, status: Option[String] = None,
                     creationDate: Option[DateTime] = None, jobId: Option[Int] = None,
                     scheduledOnJob: Option[Boolean] = None)

object ExportTmp {
  implicit val format: OFormat[ExportTmp] = Json.using[Json.WithDefaultValues].format[ExportTmp]

  val parser: RowParser[ExportTmp] =
    get[Int]("id") ~ get[String]("login") ~ get[String]("type_station") ~ get[Option[String]]("type_export") ~
      get[Option[String]]("parametres") ~ get[Option[String]]("chemin_fichier") ~ get[Option[String]]("statut") ~
      get[Option[DateTime]]("date_creation") ~ get[Option[Int]]("id_job") ~ get[Option[Boolean]]("planifie") map {
      case id ~ login ~ stationType ~ exportType ~ params ~ filePath ~ status ~ creationDate ~ jobId ~ scheduled =>
        ExportTmp(id, login, stationType, exportType, params, filePath, status, creationDate, jobId, scheduled)
    }
}
