// Stand-in for the maker's shared library: access to the temporary exports (table exports_tmp), written from its callers in this project.
package fr.aquasys.daeau.export.exportTmp

import anorm.JodaParameterMetaData._
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormExportTmpDao])
trait ExportTmpDao {
  /** The exports of this station type asked by this user, newest first. */
  def get(stationType: String, login: String): Seq[ExportTmp]
  /** Records the export (created now) and gives its id. */
  def create(exportTmp: ExportTmp): Int
  def delete(id: Int): Int
}

class AnormExportTmpDao @Inject()(implicit database: Database) extends ExportTmpDao {

  override def get(stationType: String, login: String): Seq[ExportTmp] = database.withConnection { implicit c =>
    SQL("select * from exports_tmp where type_station = {stationType} and login = {login} order by date_creation desc, id desc")
      .on("stationType" -> stationType, "login" -> login).as(ExportTmp.parser.*)
  }

  override def create(e: ExportTmp): Int = database.withConnection { implicit c =>
    SQL("""insert into exports_tmp(login, type_station, type_export, parametres, chemin_fichier, statut, date_creation, id_job, planifie)
           values ({login}, {stationType}, {exportType}, {params}, {filePath}, {status}, {creationDate}, {jobId}, {scheduled})""")
      .on("login" -> e.login, "stationType" -> e.stationType, "exportType" -> e.exportType, "params" -> e.params,
        "filePath" -> e.filePath, "status" -> e.status, "creationDate" -> e.creationDate.getOrElse(new DateTime()),
        "jobId" -> e.jobId, "scheduled" -> e.scheduledOnJob)
      .executeInsert(SqlParser.scalar[Int].single)
  }

  override def delete(id: Int): Int = database.withConnection { implicit c =>
    SQL("delete from exports_tmp where id = {id}").on("id" -> id).executeUpdate()
  }
}
