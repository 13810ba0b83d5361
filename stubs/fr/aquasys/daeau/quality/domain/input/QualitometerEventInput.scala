// Stand-in for the maker's shared library: a new qualitometer event as sent to be created, written from its callers in this project.
package fr.aquasys.daeau.quality.domain.input

import fr.aquasys.daeau.quality.model.QualitometerEvent
import model.problemSolution.LinkProblemSolution
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json, Reads}

case class QualitometerEventInput(stationId: Double, date: Option[DateTime] = None, eventType: Option[String] = None,
  comment: Option[String] = None, problem: Option[String] = None, solution: Option[String] = None,
  closeDate: Option[DateTime] = None, endDate: Option[DateTime] = None,
  problemSolutions: Option[Seq[LinkProblemSolution]] = None) {

  /** The event this input becomes once numbered. */
  def toEvent(eventId: Int): QualitometerEvent =
    QualitometerEvent(stationId, eventId, date, eventType, comment, problem, solution, closeDate, endDate, problemSolutions)
}

object QualitometerEventInput {
  /** stationId is required, every other field optional. */
  val reads: Reads[QualitometerEventInput] = Json.reads[QualitometerEventInput]
}
