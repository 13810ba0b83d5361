package model

import org.joda.time.DateTime

/**
 * An event as the station DAOs insert it (EventQualitometerDao, EventDao): its date and comment.
 */
case class Event(eventDate: DateTime, comment: Option[String])
