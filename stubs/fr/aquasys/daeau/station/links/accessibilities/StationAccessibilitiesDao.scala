// Stand-in for the maker's shared library: how to reach a station (keys, tracks), written from its callers in this project.
package fr.aquasys.daeau.station.links.accessibilities

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.utils.StationTypeUtil.{PIEZOMETRY, StationType}
import javax.inject.Inject
import play.api.db.Database
import play.api.libs.json.{Json, OFormat}

case class Accessibilities(idStation: Double = 0, order: Option[Int] = None, description: Option[String] = None,
                           comment: Option[String] = None)

object Accessibilities {
  val parser: RowParser[Accessibilities] = for {
    id <- double("codepiezometre"); order <- get[Option[Int]]("numero"); description <- get[Option[String]]("description")
    comment <- get[Option[String]]("commentaire")
  } yield Accessibilities(id, order, description, comment)
  implicit val format: OFormat[Accessibilities] = Json.using[Json.WithDefaultValues].format[Accessibilities]
}

@ImplementedBy(classOf[AnormStationAccessibilitiesDao])
trait StationAccessibilitiesDao {
  def getAll(stationType: StationType): Seq[Accessibilities]
  /** The type as its name or its number written in decimal. */
  def getAll(stationType: String): Seq[Accessibilities] = getAll(StationType(stationType))
  def getAccessibilities(stationType: StationType, id: Int): Seq[Accessibilities]
  /** Replaces the station's accessibilities; answers how many were written. */
  def setAccessibilities(stationType: StationType, id: Int, accessibilities: Seq[Accessibilities]): Int
}

class AnormStationAccessibilitiesDao @Inject()(implicit database: Database) extends StationAccessibilitiesDao {
  override def getAll(stationType: StationType): Seq[Accessibilities] =
    if (stationType != PIEZOMETRY) Seq() else database.withConnection { implicit c =>
      SQL("select * from piezometres_accessibilites order by codepiezometre, numero").as(Accessibilities.parser.*)
    }

  override def getAccessibilities(stationType: StationType, id: Int): Seq[Accessibilities] =
    if (stationType != PIEZOMETRY) Seq() else database.withConnection { implicit c =>
      SQL("select * from piezometres_accessibilites where codepiezometre = {id} order by numero").on("id" -> id)
        .as(Accessibilities.parser.*)
    }

  override def setAccessibilities(stationType: StationType, id: Int, accessibilities: Seq[Accessibilities]): Int =
    if (stationType != PIEZOMETRY) 0 else database.withTransaction { implicit c =>
      SQL("delete from piezometres_accessibilites where codepiezometre = {id}").on("id" -> id).executeUpdate()
      accessibilities.zipWithIndex.map { case (a, i) =>
        SQL("""insert into piezometres_accessibilites(codepiezometre, numero, description, commentaire)
               values ({id}, {num}, {description}, {comment})""")
          .on("id" -> id, "num" -> (i + 1), "description" -> a.description, "comment" -> a.comment)
          .executeUpdate()
      }.sum
    }
}
