// Stand-in for the maker's shared library: the date format of messages, written from its callers in this project.
package fr.aquasys.utils

import org.joda.time.DateTime
import play.api.libs.json.{Format, JodaReads, JodaWrites}

object DateTimeFormatUtil {
  /** Reads a date as epoch milliseconds or an ISO 8601 string; writes epoch milliseconds. */
  implicit val datetimeFormat: Format[DateTime] = Format(JodaReads.DefaultJodaDateTimeReads, JodaWrites.JodaDateTimeNumberWrites)
}
