// Stand-in for the maker's shared library: the users' station rights, per station type and module, written from its callers in this project.
package fr.aquasys.daeau.user.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.constants.StationTypeConstants
import javax.inject.{Inject, Singleton}
import play.api.db.Database

/**
 * Rows of droits_stations_utilisateurs: (login, type_station, module, station). The station is an id
 * written in decimal, or ALL for every station of the type.
 */
@ImplementedBy(classOf[AnormUserStationDao])
trait UserStationDao {
  /** The stations of the type that the user may see in the module: ids, or ALL. */
  def getAvailableStation(login: String, stationType: String, module: String): Seq[String]

  /** Every type's available stations for the user in the module, by type name. */
  def getAllAvailableStation(login: String, module: String): Map[String, Seq[String]]

  /** Gives the creator of a station the right to see it in each module where they have rights. */
  def addUserRightsCreation(login: Option[String], id: Int, stationType: String): Int
}

object UserStationDao {
  /** The application's rights dao, for readers that are objects (CommonReadUtil). */
  @volatile private[fr] var current: Option[UserStationDao] = None
  def instance: UserStationDao = current.getOrElse(throw new IllegalStateException("No application started"))
}

@Singleton
class AnormUserStationDao @Inject()(implicit database: Database) extends UserStationDao {
  UserStationDao.current = Some(this)

  override def getAvailableStation(login: String, stationType: String, module: String): Seq[String] = database.withConnection { implicit c =>
    SQL"select station from droits_stations_utilisateurs where login = $login and type_station = $stationType and module = $module"
      .as(SqlParser.str("station").*).distinct
  }

  override def getAllAvailableStation(login: String, module: String): Map[String, Seq[String]] = database.withConnection { implicit c =>
    SQL"select type_station, station from droits_stations_utilisateurs where login = $login and module = $module"
      .as((SqlParser.str("type_station") ~ SqlParser.str("station")).map { case t ~ s => (t, s) }.*)
      .groupBy(_._1).map { case (t, rows) => t -> rows.map(_._2).distinct }
  }

  override def addUserRightsCreation(login: Option[String], id: Int, stationType: String): Int = login.map { user =>
    database.withConnection { implicit c =>
      val modules = SQL"select distinct module from droits_stations_utilisateurs where login = $user".as(SqlParser.str("module").*)
      modules.filterNot(getAvailableStation(user, stationType, _).contains(StationTypeConstants.ALL)).map { module =>
        SQL"insert into droits_stations_utilisateurs(login, type_station, module, station) values ($user, $stationType, $module, ${id.toString})"
          .executeUpdate()
      }.sum
    }
  }.getOrElse(0)
}
