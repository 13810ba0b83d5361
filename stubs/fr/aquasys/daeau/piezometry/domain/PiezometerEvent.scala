// Stand-in for the maker's shared library: an event of a station (table evenements), written from its callers in this project.
package fr.aquasys.daeau.piezometry.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.RowParser
import fr.aquasys.daeau.station.model.EventRow
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.Format

case class PiezometerEvent(stationId: Int, eventId: Int, date: Option[DateTime] = None, eventType: Option[String] = None,
  comment: Option[String] = None, problem: Option[String] = None, solution: Option[String] = None,
  closeDate: Option[DateTime] = None, endDate: Option[DateTime] = None)

object PiezometerEvent {
  /** One row of evenements, whose station column is codepiezometre. */
  val parser: RowParser[PiezometerEvent] = EventRow.parser(get[Int]("codepiezometre"))(PiezometerEvent(_, _, _, _, _, _, _, _, _))

  implicit val format: Format[PiezometerEvent] = Jsonx.formatCaseClass[PiezometerEvent]
}
