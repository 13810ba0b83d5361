package domain.input

import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json, Reads}

/** A change to evt_solutions: updateType is INSERT, UPDATE or DELETE (the last two need the id). */
case class SolutionInput(id: Option[Int], label: Option[String], active: Option[Boolean],
                         updateDate: Option[DateTime], updateLogin: Option[String],
                         materielChanged: Option[Boolean], damageSustained: Option[Boolean],
                         endDate: Option[DateTime], updateType: String)

object SolutionInput {
  implicit val reads: Reads[SolutionInput] = Json.reads[SolutionInput]
}
