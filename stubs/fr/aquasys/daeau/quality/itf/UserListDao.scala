// Stand-in for the maker's shared library: users' saved station lists (`listes_stations`), written from its callers in this project.
package fr.aquasys.daeau.quality.itf

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.quality.model.UserList
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormUserListDao])
trait UserListDao {
  /** The lists saved by this login, for the given modules only when some are given. */
  def findByLogin(login: String, modules: Option[Seq[String]]): Seq[UserList]
}

class AnormUserListDao @Inject()(database: Database) extends UserListDao {
  private val rowParser = get[Int]("codeliste") ~ get[String]("login") ~ get[String]("module") ~
    get[String]("nom") ~ get[Option[Int]]("idstation") map {
    case id ~ login ~ module ~ name ~ station => (UserList(id, login, module, name, Nil), station)
  }

  override def findByLogin(login: String, modules: Option[Seq[String]]): Seq[UserList] = database.withConnection { implicit c =>
    val rows = modules match {
      case Some(Seq()) => Nil
      case Some(mods) =>
        SQL("""select l.codeliste, l.login, l.module, l.nom, e.idstation from listes_stations l
               left join listes_stations_elements e on e.codeliste = l.codeliste
               where l.login = {login} and l.module in ({modules}) order by l.codeliste, e.idstation""")
          .on("login" -> login, "modules" -> mods).as(rowParser.*)
      case None =>
        SQL("""select l.codeliste, l.login, l.module, l.nom, e.idstation from listes_stations l
               left join listes_stations_elements e on e.codeliste = l.codeliste
               where l.login = {login} order by l.codeliste, e.idstation""")
          .on("login" -> login).as(rowParser.*)
    }
    // One row per (list, station): fold them back into one list each, in list order.
    rows.groupBy(_._1.id).values.map(group => group.head._1.copy(stations = group.flatMap(_._2)))
      .toSeq.sortBy(_.id)
  }
}
