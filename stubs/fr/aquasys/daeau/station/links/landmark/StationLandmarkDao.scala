// Stand-in for the maker's shared library: the landmarks (repères) of stations and their chart levels, written from its callers in this project.
package fr.aquasys.daeau.station.links.landmark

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

/** A landmark of a station: its height above the ground over a period. */
case class StationLandmark(idStation: Double = 0, startDate: Option[DateTime] = None, endDate: Option[DateTime] = None,
                           height: Option[Double] = None, comment: Option[String] = None)

object StationLandmark {
  val parser: RowParser[StationLandmark] = for {
    id <- double("codepiezometre"); start <- get[Option[DateTime]]("datedebut"); end <- get[Option[DateTime]]("datefin")
    height <- get[Option[Double]]("hauteur"); comment <- get[Option[String]]("commentaire")
  } yield StationLandmark(id, start, end, height, comment)
  implicit val format: OFormat[StationLandmark] = Json.using[Json.WithDefaultValues].format[StationLandmark]
}

/** The altitude (NGF) of a station's last landmark: last altimetry system altitude plus last landmark height. */
case class ChartLandmark(id: Int, lastlandmark: Option[Double])

object ChartLandmark {
  implicit val format: OFormat[ChartLandmark] = Json.format[ChartLandmark]
}

@ImplementedBy(classOf[AnormStationLandmarkDao])
trait StationLandmarkDao {
  def getLandmarks(stationType: String, id: Int): Seq[StationLandmark]
  def setLandmarks(stationType: String, id: Int, landmarks: Seq[StationLandmark]): Int
  /** For piezometers. */
  def getChartLandmarks(ids: Seq[Int]): Seq[ChartLandmark]
}

class AnormStationLandmarkDao @Inject()(implicit database: Database) extends StationLandmarkDao {
  private def isPiezo(stationType: String) = StationType(stationType) == PIEZOMETRY

  override def getLandmarks(stationType: String, id: Int): Seq[StationLandmark] =
    if (!isPiezo(stationType)) Seq() else database.withConnection { implicit c =>
      SQL("select * from piezometres_reperes where codepiezometre = {id} order by datedebut, numero").on("id" -> id)
        .as(StationLandmark.parser.*)
    }

  override def setLandmarks(stationType: String, id: Int, landmarks: Seq[StationLandmark]): Int =
    if (!isPiezo(stationType)) 0 else database.withTransaction { implicit c =>
      SQL("delete from piezometres_reperes where codepiezometre = {id}").on("id" -> id).executeUpdate()
      landmarks.zipWithIndex.map { case (l, i) =>
        SQL("""insert into piezometres_reperes(codepiezometre, numero, datedebut, datefin, hauteur, commentaire)
               values ({id}, {num}, {start}, {end}, {height}, {comment})""")
          .on("id" -> id, "num" -> (i + 1), "start" -> l.startDate, "end" -> l.endDate, "height" -> l.height, "comment" -> l.comment)
          .executeUpdate()
      }.sum
    }

  override def getChartLandmarks(ids: Seq[Int]): Seq[ChartLandmark] = if (ids.isEmpty) Seq() else database.withConnection { implicit c =>
    SQL("""select p.codepiezometre,
             (select r.hauteur from piezometres_reperes r where r.codepiezometre = p.codepiezometre
              order by r.datedebut desc nulls last, r.numero desc limit 1) +
             (select s.altitude from piezometres_systemes_altimetriques s where s.codepiezometre = p.codepiezometre
              order by s.datedebut desc nulls last, s.numero desc limit 1) as lastlandmark
           from piezometres p where p.codepiezometre in ({ids})""").on("ids" -> ids)
      .as((int("codepiezometre") ~ get[Option[Double]]("lastlandmark")).map { case id ~ l => ChartLandmark(id, l) }.*)
  }
}
