package domain.output

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, Writes}

/**
 * A qualitometer with its BSS code and the network it currently belongs to (None when it has none).
 */
case class StationEsuOutput(id: Int, code: String, network: Option[Int])

object StationEsuOutput {
  val parser: RowParser[StationEsuOutput] =
    get[Int]("codequalitometre") ~ get[String]("codebss") ~ get[Option[Int]]("codereseau") map {
      case id ~ code ~ network => StationEsuOutput(id, code, network)
    }

  implicit val writes: Writes[StationEsuOutput] = Json.writes[StationEsuOutput]
}
