/*
 * Models a station's optional code and name, and reads them from JSON or from a SQL result row.
 */
package domain.referencial

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._
import anorm._
import anorm.SqlParser._

case class ReferentialLinkName (
    idStation: Int,
    code_me: Option[String],
    name: Option[String]
)

object ReferentialLinkName {
    implicit val format: Format[ReferentialLinkName] = Jsonx.formatCaseClass[ReferentialLinkName]
    val parser: RowParser[ReferentialLinkName] = {
        // Columns are read by position, so the query must return the station id, code and name in
        // that order; SQL NULL code or name gives None.
        get[Int](1) ~
        get[Option[String]](2) ~
        get[Option[String]](3) map {
            case idStation  ~ code_me ~ name =>
            ReferentialLinkName(idStation, code_me, name)
      }
    }
}
