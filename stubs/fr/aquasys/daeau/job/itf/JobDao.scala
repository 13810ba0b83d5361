// Stand-in for the maker's shared library: access to the jobs (table jobs), written from its callers in this project.
package fr.aquasys.daeau.job.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.job.model.Job
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormJobDao])
trait JobDao {
  def find(id: Int): Option[Job]
  def update(job: Job): Int
}

class AnormJobDao @Inject()(implicit database: Database) extends JobDao {

  override def find(id: Int): Option[Job] = database.withConnection { implicit c =>
    SQL("select * from jobs where id = {id}").on("id" -> id).as(Job.parser.singleOpt)
  }

  override def update(job: Job): Int = database.withConnection { implicit c =>
    SQL("update jobs set nom = {name}, type_job = {jobType}, parametres = {parameters}, cron = {cron} where id = {id}")
      .on("name" -> job.name, "jobType" -> job.jobType, "parameters" -> job.parameters, "cron" -> job.cron, "id" -> job.id)
      .executeUpdate()
  }
}
