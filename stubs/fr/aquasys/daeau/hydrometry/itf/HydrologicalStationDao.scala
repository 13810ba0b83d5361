// Stand-in for the maker's shared library: hydrometric stations data access (table stations_hydro), written from its callers in this project.
package fr.aquasys.daeau.hydrometry.itf

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.station.model.StationLight
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormHydrologicalStationDao])
trait HydrologicalStationDao {
  /** The stations of these ids (all when None), ordered by id. */
  def getStationsLight(ids: Option[Seq[Int]]): Seq[StationLight]

  /** Points the station at a contact; answers the rows updated. */
  def updateContact(user: String, id: Int, contactCode: Option[Int]): Int
}

class AnormHydrologicalStationDao @Inject()(implicit database: Database) extends HydrologicalStationDao {
  private val lightParser: RowParser[StationLight] =
    get[Int]("codestation") ~ get[Option[String]]("codehydro") ~ get[Option[String]]("nom") ~
      get[Option[String]]("codecommune") ~ get[Option[Double]]("x") ~ get[Option[Double]]("y") ~
      get[Option[Int]]("typeprojection") map {
      case id ~ code ~ name ~ townCode ~ x ~ y ~ projection => StationLight(id, code, name, None, townCode, x, y, projection)
    }

  override def getStationsLight(ids: Option[Seq[Int]]): Seq[StationLight] = database.withConnection { implicit c =>
    ids match {
      case Some(list) if list.isEmpty => Seq()
      case Some(list) => SQL("select * from stations_hydro where codestation in ({ids}) order by codestation")
        .on("ids" -> list).as(lightParser.*)
      case None => SQL("select * from stations_hydro order by codestation").as(lightParser.*)
    }
  }

  override def updateContact(user: String, id: Int, contactCode: Option[Int]): Int = database.withConnection { implicit c =>
    SQL("update stations_hydro set codecontact = {contact}, usermaj = {user}, datemaj = now() where codestation = {id}")
      .on("contact" -> contactCode, "user" -> user, "id" -> id).executeUpdate()
  }
}
