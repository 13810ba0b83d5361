package model.input

import play.api.libs.json.{Json, Reads}

/**
 * A request to publish a qualitometer event: who publishes it, the event (station id and number)
 * and the text of the post (the event's own text when absent).
 */
case class EventInput(user: String, stationId: Double, eventId: Int, message: Option[String])

object EventInput {
  val userRead: Reads[EventInput] = Json.reads[EventInput]
}
