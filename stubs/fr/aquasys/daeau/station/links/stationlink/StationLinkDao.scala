// Stand-in for the maker's shared library: links between stations (table lien_stations) and the events of linked stations, written from its callers in this project.
package fr.aquasys.daeau.station.links.stationlink

import anorm._
import com.google.inject.ImplementedBy
import dao.event.EventsDao
import fr.aquasys.utils.CommonReadUtil
import fr.aquasys.utils.StationTypeUtil.StationType
import javax.inject.Inject
import play.api.db.Database
import play.api.libs.json.{JsArray, JsValue}

@ImplementedBy(classOf[AnormStationLinkDao])
trait StationLinkDao {
  /** The links of the station `code` (its id in decimal) of the type, with the linked stations. */
  def get(code: String, stationType: Long): Seq[StationLinkDetailed]

  /** Like get, plus the links of each linked station (the station itself left out). */
  def getDeeper(code: String, stationType: Long): Seq[StationLinkDetailed]

  /** The links of every station of the type (of `ids` when given) whose two ends the rights allow. */
  def getAllStationLinks(stationType: Int, ids: Option[Seq[Int]], rights: Map[String, Seq[String]]): Seq[StationLinkDetailed]

  def add(link: StationLink): Int

  def delete(link: StationLink): Int

  /** The events of the stations linked to the station, by kind. */
  def getStationEvents(code: String, stationType: Int): (JsValue, JsValue, JsValue, JsValue, JsValue, JsValue, JsValue)
}

class AnormStationLinkDao @Inject()(eventsDao: EventsDao)(implicit database: Database) extends StationLinkDao {

  /** Links with the code, name and place of the linked station, looked up in its type's table. */
  private val detailedSelect =
    """select l.typestation, l.idstation::bigint idstation, l.typestationliee, l.idstationliee::bigint idstationliee,
              s.code, s.nom, s.codecommune, s.x, s.y, s.typeprojection
       from lien_stations l left join (
         select 1 t, codepiezometre::bigint id, codebss::text code, nom::text, codecommune::text, x::float8, y::float8, typeprojection::integer from piezometres
         union all select 2, codepluviometre::bigint, identifiant::text, nom::text, codecommune::text, x::float8, y::float8, typeprojection::integer from pluviometres
         union all select 3, codequalitometre::bigint, codebss::text, nom::text, codecommune::text, x::float8, y::float8, typeprojection::integer from qualitometres
         union all select 4, codestation::bigint, codehydro::text, nom::text, codecommune::text, x::float8, y::float8, typeprojection::integer from stations_hydro
         union all select 7, id::bigint, code::text, nom::text, codecommune::text, x::float8, y::float8, typeprojection::integer from installations
       ) s on s.t = l.typestationliee and s.id::text = l.idstationliee
       where l.idstation ~ '^[0-9]+$' and l.idstationliee ~ '^[0-9]+$' """

  private def links(code: String, stationType: Long): Seq[StationLinkDetailed] = database.withConnection { implicit c =>
    SQL(detailedSelect + "and l.idstation = {code} and l.typestation = {type} order by l.typestationliee, idstationliee")
      .on("code" -> code, "type" -> stationType).as(StationLinkDetailed.parser.*)
  }

  override def get(code: String, stationType: Long): Seq[StationLinkDetailed] = links(code.trim, stationType)

  override def getDeeper(code: String, stationType: Long): Seq[StationLinkDetailed] = {
    val first = get(code, stationType)
    val seen = first.map(l => (l.stationLinkedType, l.stationLinkedId.toString)).toSet + ((stationType.toInt, code.trim))
    val deeper = first.flatMap(l => links(l.stationLinkedId.toString, l.stationLinkedType))
      .filterNot(l => seen.contains((l.stationLinkedType, l.stationLinkedId.toString)))
      .groupBy(l => (l.stationLinkedType, l.stationLinkedId)).values.map(_.head).toSeq
      .sortBy(l => (l.stationLinkedType, l.stationLinkedId))
    first ++ deeper
  }

  override def getAllStationLinks(stationType: Int, ids: Option[Seq[Int]], rights: Map[String, Seq[String]]): Seq[StationLinkDetailed] = {
    def allowed(typeName: String, id: Long) = rights.get(typeName).exists(CommonReadUtil.allows(_, id))
    val all = database.withConnection { implicit c =>
      ids match {
        case Some(list) if list.isEmpty => Seq()
        case Some(list) => SQL(detailedSelect + "and l.typestation = {type} and l.idstation in ({ids}) order by idstation, l.typestationliee, idstationliee")
          .on("type" -> stationType, "ids" -> list.map(_.toString)).as(StationLinkDetailed.parser.*)
        case None => SQL(detailedSelect + "and l.typestation = {type} order by idstation, l.typestationliee, idstationliee")
          .on("type" -> stationType).as(StationLinkDetailed.parser.*)
      }
    }
    all.filter(l => allowed(StationType(stationType).name, l.stationId) && allowed(l.typeName, l.stationLinkedId))
  }

  override def add(link: StationLink): Int = database.withConnection { implicit c =>
    SQL("""insert into lien_stations (idstation, typestation, idstationliee, typestationliee)
           select {id}, {type}, {linkedId}, {linkedType} where not exists (select 1 from lien_stations
             where idstation = {id} and typestation = {type} and idstationliee = {linkedId} and typestationliee = {linkedType})""")
      .on("id" -> link.stationId.toString, "type" -> link.stationType, "linkedId" -> link.stationLinkedId.toString, "linkedType" -> link.stationLinkedType)
      .executeUpdate()
  }

  override def delete(link: StationLink): Int = database.withConnection { implicit c =>
    SQL("""delete from lien_stations where idstation = {id} and typestation = {type}
           and idstationliee = {linkedId} and typestationliee = {linkedType}""")
      .on("id" -> link.stationId.toString, "type" -> link.stationType, "linkedId" -> link.stationLinkedId.toString, "linkedType" -> link.stationLinkedType)
      .executeUpdate()
  }

  override def getStationEvents(code: String, stationType: Int) = {
    val linked = get(code, stationType)
    // The events of the linked stations of one kind, read by the project's EventsDao (an empty list is no station, not no filter).
    def events(kind: Int): JsValue = {
      val ids = linked.filter(_.stationLinkedType == kind).map(_.stationLinkedId.toInt).distinct
      if (ids.isEmpty) JsArray() else eventsDao.getStationEventsByIds(kind, Some(ids))
    }
    (events(3), events(1), events(4), events(2), events(7), events(5), events(6))
  }
}
