// Stand-in for the maker's shared library: the indicators calculated for situation maps (table indicateurs_calcules), written from its callers in this project.
package fr.aquasys.daeau.iaeau.dao

import anorm.JodaParameterMetaData._
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.iaeau.model.GenericIndicator
import fr.aquasys.daeau.iaeau.model.mapsituation.MapSituationStat
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormCalculatedMeasureDao])
trait CalculatedMeasureDao {
  /** The map's indicators of that type, of the calculation at `date` or of every calculation. */
  def getIndicatorsWithTypeId(indicatorType: Int, mapId: Int, stationType: String, date: Option[DateTime]): Seq[GenericIndicator]
  /** The stations' indicators of that type, narrowed to a calculation date and a map when given. */
  def getIndicatorsWithIds(stationIds: Seq[Int], indicatorType: Int, stationType: String, date: Option[DateTime],
                           mapId: Option[Int]): Seq[GenericIndicator]
  /** The station's last indicator on each map, calculated at `maxDate` or before when given. */
  def getLastIndicators(stationId: Int, stationType: String, maxDate: Option[DateTime]): Seq[GenericIndicator]
  /** The count of stations per class and threshold on the map's last calculation (names left empty). */
  def getMapSituationStat(mapId: Int, stationType: String): Seq[MapSituationStat]
}

class AnormCalculatedMeasureDao @Inject()(implicit database: Database) extends CalculatedMeasureDao {

  override def getIndicatorsWithTypeId(indicatorType: Int, mapId: Int, stationType: String, date: Option[DateTime]): Seq[GenericIndicator] =
    database.withConnection { implicit c =>
      SQL("""select * from indicateurs_calcules where typeindicateur = {indicatorType} and idcarte = {mapId}
            and typestation = {stationType} and ({date}::timestamp is null or datecalcul = {date}::timestamp)
            order by idstation, datecalcul""")
        .on("indicatorType" -> indicatorType, "mapId" -> mapId, "stationType" -> stationType, "date" -> date)
        .as(GenericIndicator.parser.*)
    }

  override def getIndicatorsWithIds(stationIds: Seq[Int], indicatorType: Int, stationType: String, date: Option[DateTime],
                                    mapId: Option[Int]): Seq[GenericIndicator] =
    if (stationIds.isEmpty) Nil else database.withConnection { implicit c =>
      SQL("""select * from indicateurs_calcules where idstation in ({ids}) and typeindicateur = {indicatorType}
            and typestation = {stationType} and ({date}::timestamp is null or datecalcul = {date}::timestamp)
            and ({mapId}::int is null or idcarte = {mapId}::int) order by idstation, datecalcul""")
        .on("ids" -> stationIds, "indicatorType" -> indicatorType, "stationType" -> stationType, "date" -> date, "mapId" -> mapId)
        .as(GenericIndicator.parser.*)
    }

  override def getLastIndicators(stationId: Int, stationType: String, maxDate: Option[DateTime]): Seq[GenericIndicator] =
    database.withConnection { implicit c =>
      SQL("""select distinct on (idcarte) * from indicateurs_calcules where idstation = {stationId} and typestation = {stationType}
            and ({maxDate}::timestamp is null or datecalcul <= {maxDate}::timestamp) order by idcarte, datecalcul desc""")
        .on("stationId" -> stationId, "stationType" -> stationType, "maxDate" -> maxDate)
        .as(GenericIndicator.parser.*)
    }

  override def getMapSituationStat(mapId: Int, stationType: String): Seq[MapSituationStat] = database.withConnection { implicit c =>
    SQL("""select datecalcul, classe, seuil, count(distinct idstation)::int nb from indicateurs_calcules
          where idcarte = {mapId} and typestation = {stationType} and datecalcul = (
            select max(datecalcul) from indicateurs_calcules where idcarte = {mapId} and typestation = {stationType})
          group by datecalcul, classe, seuil order by classe, seuil""")
      .on("mapId" -> mapId, "stationType" -> stationType)
      .as(MapSituationStat.parser.*)
  }
}
