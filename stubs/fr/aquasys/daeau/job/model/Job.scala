// Stand-in for the maker's shared library: a job that the job service runs (row of jobs), written from its callers in this project.
package fr.aquasys.daeau.job.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** `cron` is set when the job runs on a schedule. */
case class Job(id: Int, name: Option[String], jobType: Option[String], parameters: Option[String], cron: Option[String])

object Job {
  val parser: RowParser[Job] =
    get[Int]("id") ~ get[Option[String]]("nom") ~ get[Option[String]]("type_job") ~ get[Option[String]]("parametres") ~
      get[Option[String]]("cron") map {
      case id ~ name ~ jobType ~ parameters ~ cron => Job(id, name, jobType, parameters, cron)
    }
}
