// Stand-in for the maker's shared library: the predicted measures of stations (table mesures_predites), written from its callers in this project.
package fr.aquasys.daeau.iaeau.dao

import anorm.JodaParameterMetaData._
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.iaeau.model.PredMeasure
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormPredMeasuresDao])
trait PredMeasuresDao {
  /** The measures of the simulation run at `simulationDate`, by date, within the optional bounds, model and source. */
  def getMeasures(idStation: Int, typeId: Int, stationType: String, startDate: Option[DateTime], endDate: Option[DateTime],
                  simulationDate: Option[DateTime], idModel: Option[Int], source: Option[String]): Seq[PredMeasure]
  /** For each predicted date, the prediction of smallest horizon (the latest simulation on a tie). */
  def getMeasuresWithMinHorizon(idStation: Int, typeId: Int, stationType: String, startDate: Option[DateTime],
                                endDate: Option[DateTime], idModel: Option[Int], source: Option[String]): Seq[PredMeasure]
}

class AnormPredMeasuresDao @Inject()(implicit database: Database) extends PredMeasuresDao {

  private val filters =
    """idstation = {idStation} and typeid = {typeId} and typestation = {stationType}
      and ({startDate}::timestamp is null or datemesure >= {startDate}::timestamp)
      and ({endDate}::timestamp is null or datemesure <= {endDate}::timestamp)
      and ({idModel}::int is null or idmodele = {idModel}::int)
      and ({source}::varchar is null or source = {source}::varchar)"""

  private def params(idStation: Int, typeId: Int, stationType: String, startDate: Option[DateTime], endDate: Option[DateTime],
                     idModel: Option[Int], source: Option[String]): Seq[NamedParameter] =
    Seq[NamedParameter]("idStation" -> idStation, "typeId" -> typeId, "stationType" -> stationType, "startDate" -> startDate,
      "endDate" -> endDate, "idModel" -> idModel, "source" -> source)

  override def getMeasures(idStation: Int, typeId: Int, stationType: String, startDate: Option[DateTime], endDate: Option[DateTime],
                           simulationDate: Option[DateTime], idModel: Option[Int], source: Option[String]): Seq[PredMeasure] =
    database.withConnection { implicit c =>
      SQL(s"select * from mesures_predites where $filters and datesimulation = {simulationDate}::timestamp order by datemesure")
        .on(params(idStation, typeId, stationType, startDate, endDate, idModel, source) :+
          NamedParameter("simulationDate", simulationDate): _*)
        .as(PredMeasure.parser.*)
    }

  override def getMeasuresWithMinHorizon(idStation: Int, typeId: Int, stationType: String, startDate: Option[DateTime],
                                         endDate: Option[DateTime], idModel: Option[Int], source: Option[String]): Seq[PredMeasure] =
    database.withConnection { implicit c =>
      SQL(s"select distinct on (datemesure) * from mesures_predites where $filters order by datemesure, horizon, datesimulation desc")
        .on(params(idStation, typeId, stationType, startDate, endDate, idModel, source): _*)
        .as(PredMeasure.parser.*)
    }
}
