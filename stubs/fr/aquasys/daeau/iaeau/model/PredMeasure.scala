// Stand-in for the maker's shared library: a predicted measure of a station, written from its callers in this project.
package fr.aquasys.daeau.iaeau.model

import anorm.SqlParser._
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** A value predicted for `date` by the simulation run at `simulationDate`, `horizon` days ahead. */
case class PredMeasure(idStation: Int,
                       typeId: Int,
                       simulationDate: DateTime,
                       date: DateTime,
                       horizon: Int,
                       value: Option[Double],
                       serieName: Option[String])

object PredMeasure {
  val parser: RowParser[PredMeasure] =
    get[Int]("idstation") ~ get[Int]("typeid") ~ get[DateTime]("datesimulation") ~ get[DateTime]("datemesure") ~
      get[Int]("horizon") ~ get[Option[Double]]("valeur") ~ get[Option[String]]("nomserie") map {
      case idStation ~ typeId ~ simulationDate ~ date ~ horizon ~ value ~ serieName =>
        PredMeasure(idStation, typeId, simulationDate, date, horizon, value, serieName)
    }
}
