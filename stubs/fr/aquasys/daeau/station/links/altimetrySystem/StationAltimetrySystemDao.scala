// Stand-in for the maker's shared library: the altimetry systems (ground altitudes over time) of stations, written from its callers in this project.
package fr.aquasys.daeau.station.links.altimetrySystem

import anorm.SqlParser._
import anorm._
import anorm.JodaParameterMetaData._
import com.google.inject.ImplementedBy
import fr.aquasys.utils.StationTypeUtil.{PIEZOMETRY, StationType}
import javax.inject.Inject
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.{Format, Json, OFormat}

case class StationAltimetrySystem(idStation: Double = 0, startDate: Option[DateTime] = None, endDate: Option[DateTime] = None,
                                  altitude: Option[Double] = None, precision: Option[Double] = None, comment: Option[String] = None)

object StationAltimetrySystem {
  val parser: RowParser[StationAltimetrySystem] = for {
    id <- double("codepiezometre"); start <- get[Option[DateTime]]("datedebut"); end <- get[Option[DateTime]]("datefin")
    altitude <- get[Option[Double]]("altitude"); precision <- get[Option[Double]]("precision")
    comment <- get[Option[String]]("commentaire")
  } yield StationAltimetrySystem(id, start, end, altitude, precision, comment)
  implicit val format: OFormat[StationAltimetrySystem] = Json.using[Json.WithDefaultValues].format[StationAltimetrySystem]
}

@ImplementedBy(classOf[AnormStationAltimetrySystemDao])
trait StationAltimetrySystemDao {
  def getAltimetrySystems(stationType: String, id: Int): Seq[StationAltimetrySystem]
  def setAltimetrySystems(stationType: String, id: Int, systems: Seq[StationAltimetrySystem]): Int
}

class AnormStationAltimetrySystemDao @Inject()(implicit database: Database) extends StationAltimetrySystemDao {
  private def isPiezo(stationType: String) = StationType(stationType) == PIEZOMETRY

  override def getAltimetrySystems(stationType: String, id: Int): Seq[StationAltimetrySystem] =
    if (!isPiezo(stationType)) Seq() else database.withConnection { implicit c =>
      SQL("select * from piezometres_systemes_altimetriques where codepiezometre = {id} order by datedebut, numero")
        .on("id" -> id).as(StationAltimetrySystem.parser.*)
    }

  override def setAltimetrySystems(stationType: String, id: Int, systems: Seq[StationAltimetrySystem]): Int =
    if (!isPiezo(stationType)) 0 else database.withTransaction { implicit c =>
      SQL("delete from piezometres_systemes_altimetriques where codepiezometre = {id}").on("id" -> id).executeUpdate()
      systems.zipWithIndex.map { case (s, i) =>
        SQL("""insert into piezometres_systemes_altimetriques(codepiezometre, numero, datedebut, datefin, altitude, precision, commentaire)
               values ({id}, {num}, {start}, {end}, {altitude}, {precision}, {comment})""")
          .on("id" -> id, "num" -> (i + 1), "start" -> s.startDate, "end" -> s.endDate, "altitude" -> s.altitude,
            "precision" -> s.precision, "comment" -> s.comment).executeUpdate()
      }.sum
    }
}
