// Stand-in for the maker's shared library: the columns that every station events table shares, read once for the event models.
package fr.aquasys.daeau.station.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

object EventRow {
  /** The station's column, then numero, dateevenement, type, commentaires, probleme, solution, datecloture and datefin. */
  def parser[S, E](station: RowParser[S])(make: (S, Int, Option[DateTime], Option[String], Option[String], Option[String],
    Option[String], Option[DateTime], Option[DateTime]) => E): RowParser[E] =
    station ~ get[Int]("numero") ~ get[Option[DateTime]]("dateevenement") ~ get[Option[String]]("type") ~
      get[Option[String]]("commentaires") ~ get[Option[String]]("probleme") ~ get[Option[String]]("solution") ~
      get[Option[DateTime]]("datecloture") ~ get[Option[DateTime]]("datefin") map {
      case stationId ~ eventId ~ date ~ eventType ~ comment ~ problem ~ solution ~ closeDate ~ endDate =>
        make(stationId, eventId, date, eventType, comment, problem, solution, closeDate, endDate)
    }
}
