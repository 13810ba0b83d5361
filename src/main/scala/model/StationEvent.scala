/*
 * Turns each row of the open-event query into a StationEvent through one anorm parser and
 * serialises it with a Jsonx-derived format. Dates go through the imported datetimeFormat. The
 * column readers, the pattern and the constructor call are three parallel lists, so a column added
 * to the query must be inserted at the same position in all three and in the case class.
 */
package model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * An open monitoring event with its station, one row of AnormStationEventDao's query.
 * stationType: 1 piezometer, 2 pluviometer, 3 qualitometer, 4 hydrological station.
 */
case class StationEvent(id: Double, code: Option[String], townCode: Option[String], designation: Option[String],
                        name: Option[String], creationDate: Option[DateTime], closeDate: Option[DateTime],
                        x: Option[Double], y: Option[Double], projection: Option[Double], altitude: Option[Double],
                        stationType: Int, eventId: Int, eventDate: Option[DateTime], eventHour: Option[DateTime],
                        comment: Option[String], solution: Option[String], problem: Option[String])

object StationEvent {
  // Names are those of the query's first branch, which the UNION keeps.
  val parser: RowParser[StationEvent] = get[Double]("id") ~ get[Option[String]]("codebss") ~
    get[Option[String]]("codecommune") ~ get[Option[String]]("designation") ~ get[Option[String]]("nom") ~
    get[Option[DateTime]]("datecreation") ~ get[Option[DateTime]]("datefermeture") ~ get[Option[Double]]("x") ~
    get[Option[Double]]("y") ~ get[Option[Double]]("typeprojection") ~ get[Option[Double]]("altitude") ~
    get[Int]("type") ~ get[Int]("numero") ~ get[Option[DateTime]]("dateevenement") ~
    get[Option[DateTime]]("heureevenement") ~ get[Option[String]]("commentaires") ~ get[Option[String]]("solution") ~
    get[Option[String]]("probleme") map {
    // Values bind in column order; id is a required Double and type and numero are required Ints,
    // so a NULL in any of them fails the row while every other column may be NULL and becomes
    // None.
    case id ~ code ~ townCode ~ designation ~ name ~ creationDate ~ closeDate ~ x ~ y ~ projection ~ altitude ~
      stationType ~ eventId ~ eventDate ~ eventHour ~ comment ~ solution ~ problem =>
      // Arguments are positional, and many neighbours share a type, for example the three
      // Option[DateTime] and several Option[Double]. A shifted argument would still compile.
      StationEvent(id, code, townCode, designation, name, creationDate, closeDate, x, y, projection, altitude,
        stationType, eventId, eventDate, eventHour, comment, solution, problem)
  }

  /**
   * Jsonx derives both reads and writes for all eighteen fields, and the DateTime options use the
   * imported datetimeFormat.
   */
  implicit val format: Format[StationEvent] = Jsonx.formatCaseClass[StationEvent]
}
