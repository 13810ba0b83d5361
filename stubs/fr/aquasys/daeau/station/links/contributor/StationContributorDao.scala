// Stand-in for the maker's shared library: the contributors (intervenants) of stations, written from its callers in this project.
package fr.aquasys.daeau.station.links.contributor

import anorm.SqlParser._
import anorm._
import anorm.JodaParameterMetaData._
import com.google.inject.ImplementedBy
import fr.aquasys.utils.StationTypeUtil.{HYDROMETRY, PIEZOMETRY, PLUVIOMETRY, QUALITY, StationType}
import javax.inject.Inject
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.{Format, Json, OFormat}

case class StationContributor(idStation: Double = 0, idContributor: Int, contributionType: Option[Int] = None,
                              startDate: Option[DateTime] = None, endDate: Option[DateTime] = None)

object StationContributor {
  val parser: RowParser[StationContributor] = for {
    id <- double("codepiezometre"); contributor <- int("codeintervenant"); kind <- get[Option[Int]]("typeintervenant")
    start <- get[Option[DateTime]]("datedebut"); end <- get[Option[DateTime]]("datefin")
  } yield StationContributor(id, contributor, kind, start, end)
  implicit val format: OFormat[StationContributor] = Json.using[Json.WithDefaultValues].format[StationContributor]
}

@ImplementedBy(classOf[AnormStationContributorDao])
trait StationContributorDao {
  /** Every contributor link of the type (its name or its number written in decimal). */
  def getAll(stationType: String): Seq[StationContributor]
  def getContributors(stationType: String, id: Int): Seq[StationContributor]
  def setContributors(stationType: String, id: Int, contributors: Seq[StationContributor]): Int
}

class AnormStationContributorDao @Inject()(implicit database: Database) extends StationContributorDao {
  private def isPiezo(stationType: String) = StationType(stationType) == PIEZOMETRY

  /** The contributor tables of the other types and their station columns: no number and no dates there. */
  private val otherTables: Map[StationType, (String, String)] = Map(
    QUALITY -> ("qualitometres_intervenants", "codequalitometre"),
    HYDROMETRY -> ("stations_hydro_intervenants", "codestation"),
    PLUVIOMETRY -> ("pluviometres_intervenants", "codepluviometre"))

  override def getAll(stationType: String): Seq[StationContributor] = database.withConnection { implicit c =>
    if (isPiezo(stationType))
      SQL("select * from piezometres_intervenants order by codepiezometre, numero").as(StationContributor.parser.*)
    else otherTables.get(StationType(stationType)).map { case (table, column) =>
      SQL(s"""select $column as codepiezometre, codeintervenant, typeintervenant, null::timestamp as datedebut,
              null::timestamp as datefin from $table order by $column, codeintervenant, typeintervenant""")
        .as(StationContributor.parser.*)
    }.getOrElse(Seq())
  }

  override def getContributors(stationType: String, id: Int): Seq[StationContributor] =
    if (!isPiezo(stationType)) Seq() else database.withConnection { implicit c =>
      SQL("select * from piezometres_intervenants where codepiezometre = {id} order by numero").on("id" -> id)
        .as(StationContributor.parser.*)
    }

  override def setContributors(stationType: String, id: Int, contributors: Seq[StationContributor]): Int =
    if (!isPiezo(stationType)) 0 else database.withTransaction { implicit c =>
      SQL("delete from piezometres_intervenants where codepiezometre = {id}").on("id" -> id).executeUpdate()
      contributors.zipWithIndex.map { case (s, i) =>
        SQL("""insert into piezometres_intervenants(codepiezometre, numero, codeintervenant, typeintervenant, datedebut, datefin)
               values ({id}, {num}, {contributor}, {kind}, {start}, {end})""")
          .on("id" -> id, "num" -> (i + 1), "contributor" -> s.idContributor, "kind" -> s.contributionType,
            "start" -> s.startDate, "end" -> s.endDate).executeUpdate()
      }.sum
    }
}
