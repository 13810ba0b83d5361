// Stand-in for the maker's shared library: an event of a qualitometer (table evenements_qualito), written from its callers in this project.
package fr.aquasys.daeau.quality.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.RowParser
import fr.aquasys.daeau.station.model.EventRow
import model.problemSolution.LinkProblemSolution
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Format, Reads}

/** problemSolutions are the event's links in evt_station_probleme_solution (None: not read, or left as they are). */
case class QualitometerEvent(stationId: Double, eventId: Int, date: Option[DateTime] = None, eventType: Option[String] = None,
  comment: Option[String] = None, problem: Option[String] = None, solution: Option[String] = None,
  closeDate: Option[DateTime] = None, endDate: Option[DateTime] = None,
  problemSolutions: Option[Seq[LinkProblemSolution]] = None)

object QualitometerEvent {
  val parser: RowParser[QualitometerEvent] = EventRow.parser(get[Double]("codequalitometre"))(QualitometerEvent(_, _, _, _, _, _, _, _, _))

  implicit val format: Format[QualitometerEvent] = Jsonx.formatCaseClass[QualitometerEvent]

  /** An event named by its station (stationId) and number (eventId); the other fields may be absent. */
  val codeStationRead: Reads[QualitometerEvent] = format
}
