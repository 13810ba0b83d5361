// Stand-in for the maker's shared library: the links of stations to water masses, written from its callers in this project.
package fr.aquasys.daeau.station.links.watermass

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.utils.StationTypeUtil.{PIEZOMETRY, StationType}
import javax.inject.Inject
import play.api.db.Database
import play.api.libs.json.{Json, OFormat}

/** code: the water mass code (code_me). */
case class StationWatermass(idStation: Double = 0, code: String)

object StationWatermass {
  val parser: RowParser[StationWatermass] = (double("codepiezometre") ~ str("code_me")).map { case id ~ code => StationWatermass(id, code) }
  implicit val format: OFormat[StationWatermass] = Json.using[Json.WithDefaultValues].format[StationWatermass]
}

@ImplementedBy(classOf[AnormStationWatermassDao])
trait StationWatermassDao {
  /** The links of the type's stations to the water mass of this code. */
  def getAllWithCode(stationType: String, code: String): Seq[StationWatermass]
  def getWatermasses(stationType: String, id: Int): Seq[StationWatermass]
  def setWatermasses(stationType: String, id: Int, watermasses: Seq[StationWatermass]): Int
}

class AnormStationWatermassDao @Inject()(implicit database: Database) extends StationWatermassDao {
  private def isPiezo(stationType: String) = StationType(stationType) == PIEZOMETRY

  override def getAllWithCode(stationType: String, code: String): Seq[StationWatermass] =
    if (!isPiezo(stationType)) Seq() else database.withConnection { implicit c =>
      SQL("select * from lien_piezo_masse_eau where code_me = {code} order by codepiezometre").on("code" -> code)
        .as(StationWatermass.parser.*)
    }

  override def getWatermasses(stationType: String, id: Int): Seq[StationWatermass] =
    if (!isPiezo(stationType)) Seq() else database.withConnection { implicit c =>
      SQL("select * from lien_piezo_masse_eau where codepiezometre = {id} order by code_me").on("id" -> id)
        .as(StationWatermass.parser.*)
    }

  override def setWatermasses(stationType: String, id: Int, watermasses: Seq[StationWatermass]): Int =
    if (!isPiezo(stationType)) 0 else database.withTransaction { implicit c =>
      SQL("delete from lien_piezo_masse_eau where codepiezometre = {id}").on("id" -> id).executeUpdate()
      watermasses.map(_.code).distinct.map { code =>
        SQL("insert into lien_piezo_masse_eau(codepiezometre, code_me) values ({id}, {code})")
          .on("id" -> id, "code" -> code).executeUpdate()
      }.sum
    }
}
