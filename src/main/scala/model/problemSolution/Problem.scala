/*
 * Reads evt_problemes rows into Problem values with an anorm parser and gives them a Jsonx-derived
 * JSON format whose dates use the imported datetimeFormat.
 */
package model.problemSolution

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.Format

/** A row of evt_problemes. */
case class Problem(id: Int, label: Option[String], active: Option[Boolean], principalProblem: Option[Int],
                   updateDate: Option[DateTime], updateLogin: Option[String], endDate: Option[DateTime])

object Problem {
  val parser: RowParser[Problem] =
    // Only codeprobleme is required; description fills label and actif fills active, and NULL in
    // any optional column gives None.
    get[Int]("codeprobleme") ~ get[Option[String]]("description") ~ get[Option[Boolean]]("actif") ~
      get[Option[Int]]("codeproblemeprincipal") ~ get[Option[DateTime]]("datemaj") ~
      get[Option[String]]("loginmaj") ~ get[Option[DateTime]]("datefin") map {
      // The bound values are passed positionally, so the get chain, this pattern and the
      // constructor must stay in the same order.
      case id ~ label ~ active ~ principal ~ updateDate ~ updateLogin ~ endDate =>
        Problem(id, label, active, principal, updateDate, updateLogin, endDate)
    }

  /**
   * Reads and writes cover every field, including the two optional dates.
   */
  implicit val format: Format[Problem] = Jsonx.formatCaseClass[Problem]
}
