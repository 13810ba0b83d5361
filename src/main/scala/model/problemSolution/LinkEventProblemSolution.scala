/*
 * Models one row linking a station, event, problem and solution, which is read from SQL rows by an
 * Anorm parser and converted to and from JSON.
 */
package model.problemSolution

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.{RowParser, ~}
import anorm.SqlParser.get
import play.api.libs.json.Format

case class LinkEventProblemSolution(stationId: Double, stationType: Int, eventId: Int, problem: Int, solution: Int)

object LinkEventProblemSolution {
  /**
   * Maps the database column names onto the fields in declaration order; a missing column or a
   * mismatched type makes the row parse fail.
   */
  val parser: RowParser[LinkEventProblemSolution] = get[Double]("idstation") ~ get[Int]("typestation") ~ get[Int]("idevenement") ~ get[Int]("probleme") ~ get[Int]("solution") map {
    case stationId ~ stationType ~ eventId ~ problem ~ solution => LinkEventProblemSolution(stationId, stationType, eventId, problem, solution)
  }

  /**
   * JSON keys use the Scala field names, such as stationId, not the database column names.
   */
  implicit val format: Format[LinkEventProblemSolution] = Jsonx.formatCaseClass[LinkEventProblemSolution]
}
