// Stand-in for the maker's shared library: an event of a station (table evenements_unites_prod), written from its callers in this project.
package fr.aquasys.daeau.production_unit.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil
import org.joda.time.DateTime
import play.api.libs.json.Format

case class ProductionUnitEvent(stationId: Int, eventId: Int, date: Option[DateTime] = None, eventType: Option[String] = None,
  comment: Option[String] = None, problem: Option[String] = None, solution: Option[String] = None,
  closeDate: Option[DateTime] = None, endDate: Option[DateTime] = None)

object ProductionUnitEvent {
  private implicit val dateFormat: Format[DateTime] = DateTimeFormatUtil.datetimeFormat

  /** One row of evenements_unites_prod, whose station column is codeinstallation. */
  val parser: RowParser[ProductionUnitEvent] = get[Int]("codeinstallation") ~ get[Int]("numero") ~ get[Option[DateTime]]("dateevenement") ~
    get[Option[String]]("type") ~ get[Option[String]]("commentaires") ~ get[Option[String]]("probleme") ~
    get[Option[String]]("solution") ~ get[Option[DateTime]]("datecloture") ~ get[Option[DateTime]]("datefin") map {
    case stationId ~ eventId ~ date ~ eventType ~ comment ~ problem ~ solution ~ closeDate ~ endDate =>
      ProductionUnitEvent(stationId, eventId, date, eventType, comment, problem, solution, closeDate, endDate)
  }

  implicit val format: Format[ProductionUnitEvent] = Jsonx.formatCaseClass[ProductionUnitEvent]
}
