package controllers.event

import javax.inject.{Inject, Singleton}

import dao.event.{EventsDao, QualitoEventDao}
import dao.problemSolution.ProblemSolutionDao
import dao.qualitometer.itf.EventQualitometerDao
import dao.rpc.dao.MailDao
import fr.aquasys.daeau.quality.domain.input.QualitometerEventInput
import fr.aquasys.daeau.quality.itf.QualitometerDao
import fr.aquasys.daeau.quality.model.QualitometerEvent
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.SocialRouting
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{CommonReadUtil, DateTimeFormatUtil, EventUtil}
import model.Event
import model.input.EventInput
import model.problemSolution.{LinkEventProblemSolution, LinkProblemSolution}
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._

/**
 * The qualitometer events (evenements_qualito) and the events of every station type. Bad input
 * answers {"error":400}, an unknown event {"error":404}.
 */
@Singleton
class EventController @Inject()(implicit logUtil: LogUtil,
                                qualitoEventDao: QualitoEventDao,
                                eventQualitometerDao: EventQualitometerDao,
                                eventsDao: EventsDao,
                                problemSolutionDao: ProblemSolutionDao,
                                qualitometerDao: QualitometerDao,
                                mailDao: MailDao) extends Producer {

  // Station type of qualitometers in evt_station_probleme_solution (as in AnormEventsDao).
  private val QUALITY_TYPE = 3

  /** {"stationType": 3, "ids": [12, 14]}; without ids (or with none), every event of the type. */
  val stationTypeAndIdsRead: Reads[(Int, Option[Seq[Int]])] = (
    (JsPath \ "stationType").read[Int] and
      (JsPath \ "ids").readNullable[Seq[Int]]
    ).tupled

  /** {"stationId": 12, "eventId": 3}: one event of a qualitometer. */
  val qualitometerEventReads: Reads[(Double, Int)] = (
    (JsPath \ "stationId").read[Double] and
      (JsPath \ "eventId").read[Int]
    ).tupled

  private def badInput(what: String, error: JsError): String = {
    logUtil.error(s"Error validate Json to $what :\n" + JsError.toJson(error).toString())
    Json.obj("error" -> 400).toString
  }

  private def notFound(stationId: Double, eventId: Int): String = {
    logUtil.error(s"Event $eventId of qualitometer $stationId not found")
    Json.obj("error" -> 404).toString
  }

  private def withLinks(event: QualitometerEvent): QualitometerEvent =
    event.copy(problemSolutions = Some(problemSolutionDao
      .getAllEventProblemSolutionLinks(event.stationId.toInt, QUALITY_TYPE, event.eventId)
      .map(link => LinkProblemSolution(link.problem, link.solution))))

  /** Replaces the event's problem/solution links when it carries them; answers how many were written. */
  private def saveLinks(event: QualitometerEvent): Int = event.problemSolutions.map(links =>
    problemSolutionDao.updateEventProblemSolutionLinks(event.stationId.toInt, QUALITY_TYPE, event.eventId,
      links.map(l => LinkEventProblemSolution(event.stationId, QUALITY_TYPE, event.eventId, l.problem, l.solution)))
  ).getOrElse(0)

  /** The events of one qualitometer ({"id": 12}), with their problem/solution links. */
  def getEvents(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(CommonReadUtil.idReadsDouble).fold(
      error => badInput("get qualitometer events", JsError(error)),
      stationId => Json.toJson(qualitoEventDao.getByStation(stationId).map(withLinks)).toString
    )

  /** Every qualitometer event. */
  def getAllEvents(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(qualitoEventDao.getAll).toString

  /** The events of the stations of one type (1 to 7); an unknown type answers {}. */
  def getStationEventsByIds(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(stationTypeAndIdsRead).fold(
      error => badInput("get station events", JsError(error)),
      { case (stationType, ids) => eventsDao.getStationEventsByIds(stationType, ids).toString }
    )

  /** One qualitometer event with its problem/solution links. */
  def getEvent(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(qualitometerEventReads).fold(
      error => badInput("get qualitometer event", JsError(error)),
      { case (stationId, eventId) =>
        qualitoEventDao.get(stationId, eventId).map(e => Json.toJson(withLinks(e)).toString)
          .getOrElse(notFound(stationId, eventId))
      }
    )

  /**
   * Creates the event numbered after the station's highest number: EventQualitometerDao inserts it
   * (date and comment), then its other fields and links are written. Answers {"insert": 1, "eventId": n}.
   */
  def addEvent(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(QualitometerEventInput.reads).fold(
      error => badInput("create qualitometer event", JsError(error)),
      input => {
        eventQualitometerDao.insert(Seq(Event(input.date.getOrElse(new DateTime()), input.comment)), input.stationId)
        val eventId = qualitoEventDao.getLastEventId(input.stationId).getOrElse(1)
        val event = input.toEvent(eventId)
        qualitoEventDao.update(event)
        saveLinks(event)
        Json.obj("insert" -> 1, "eventId" -> eventId).toString
      }
    )

  /** Writes the event's fields (and its links when it carries them); answers {"update": count}. */
  def updateEvent(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(QualitometerEvent.codeStationRead).fold(
      error => badInput("update qualitometer event", JsError(error)),
      event => {
        val count = qualitoEventDao.update(event)
        if (count > 0) saveLinks(event)
        Json.obj("update" -> count).toString
      }
    )

  /** Deletes the event and its links; answers {"delete": count}. */
  def deleteEvent(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(QualitometerEvent.codeStationRead).fold(
      error => badInput("delete qualitometer event", JsError(error)),
      event => {
        val count = qualitoEventDao.delete(event.stationId, event.eventId)
        if (count > 0) saveLinks(event.copy(problemSolutions = Some(Nil)))
        Json.obj("delete" -> count).toString
      }
    )

  /** Mails the event, with its qualitometer and the application parameters, to the address given. */
  def sendByMail(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(EventUtil.eventIdAndStationIdAndEmailRead).fold(
      error => badInput("send qualitometer event by mail", JsError(error)),
      { case (eventId, stationId, email) =>
        (qualitoEventDao.get(stationId, eventId.toInt), qualitometerDao.get(stationId.toInt)) match {
          case (Some(event), Some(qualitometer)) =>
            mailDao.sendMail(email, event, qualitometer, qualitoEventDao.getParameters)
            Json.obj("sent" -> 1, "to" -> email).toString
          case _ => notFound(stationId, eventId.toInt)
        }
      }
    )

  /**
   * Hands the event's post on to the social publishing service (topic SocialRouting.EVENT_POST_PUBLISH)
   * and answers the post sent.
   */
  def publishEvent(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(EventInput.userRead).fold(
      error => badInput("publish qualitometer event", JsError(error)),
      input => qualitoEventDao.get(input.stationId, input.eventId) match {
        case Some(event) =>
          val text = input.message.getOrElse(
            (EventUtil.getEventLabelByMnemonique(event.eventType.getOrElse("")) +: event.comment.toSeq).mkString(" : "))
          val post = Json.obj("user" -> input.user, "stationId" -> event.stationId, "eventId" -> event.eventId,
            "date" -> event.date.map(DateTimeFormatUtil.datetimeFormat.writes), "message" -> text)
          sendTopic(SocialRouting.EVENT_POST_PUBLISH, post.toString)
          post.toString
        case None => notFound(input.stationId, input.eventId)
      }
    )
}
