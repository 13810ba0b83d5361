// Stand-in for the maker's shared library: an indicator calculated for a station on a situation map, written from its callers in this project.
package fr.aquasys.daeau.iaeau.model

import anorm.SqlParser._
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** idIndicator is the map's id; classId and threshold are read by the indicator type (IndicatorConstants). */
case class GenericIndicator(idStation: Int,
                            idIndicator: Option[Int],
                            indicatorType: Option[Int],
                            date: DateTime,
                            value: Option[Double],
                            classId: Option[Int],
                            threshold: Option[String])

object GenericIndicator {
  val parser: RowParser[GenericIndicator] =
    get[Int]("idstation") ~ get[Option[Int]]("idcarte") ~ get[Option[Int]]("typeindicateur") ~ get[DateTime]("datecalcul") ~
      get[Option[Double]]("valeur") ~ get[Option[Int]]("classe") ~ get[Option[String]]("seuil") map {
      case idStation ~ idIndicator ~ indicatorType ~ date ~ value ~ classId ~ threshold =>
        GenericIndicator(idStation, idIndicator, indicatorType, date, value, classId, threshold)
    }
}
