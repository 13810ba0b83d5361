/*
 * Reads evt_solutions rows into Solution values with an anorm parser and gives them a
 * Jsonx-derived JSON format whose dates use the imported datetimeFormat.
 */
package model.problemSolution

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.Format

/** A row of evt_solutions. */
case class Solution(id: Int, label: Option[String], active: Option[Boolean], updateDate: Option[DateTime],
                    updateLogin: Option[String], materielChanged: Option[Boolean], damageSustained: Option[Boolean],
                    endDate: Option[DateTime])

object Solution {
  val parser: RowParser[Solution] =
    // Only codesolution is required. changementmateriel fills materielChanged and degradation
    // fills damageSustained, and a NULL in any optional column becomes None.
    get[Int]("codesolution") ~ get[Option[String]]("description") ~ get[Option[Boolean]]("actif") ~
      get[Option[DateTime]]("datemaj") ~ get[Option[String]]("loginmaj") ~
      get[Option[Boolean]]("changementmateriel") ~ get[Option[Boolean]]("degradation") ~
      get[Option[DateTime]]("datefin") map {
      // Both flags are Option[Boolean] next to each other, so swapping them here would compile and
      // silently exchange their values.
      case id ~ label ~ active ~ updateDate ~ updateLogin ~ materiel ~ damage ~ endDate =>
        Solution(id, label, active, updateDate, updateLogin, materiel, damage, endDate)
    }

  /**
   * Reads and writes cover all eight fields.
   */
  implicit val format: Format[Solution] = Jsonx.formatCaseClass[Solution]
}
