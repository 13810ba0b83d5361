package domain.input

import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json, Reads}

/** A change to evt_problemes: updateType is INSERT, UPDATE or DELETE (the last two need the id). */
case class ProblemInput(id: Option[Int], label: Option[String], active: Option[Boolean],
                        principalProblem: Option[Int], updateDate: Option[DateTime], updateLogin: Option[String],
                        endDate: Option[DateTime], updateType: String)

object ProblemInput {
  implicit val reads: Reads[ProblemInput] = Json.reads[ProblemInput]
}
