/*
 * Pairs a problem code with a solution code, building it from database rows with an Anorm parser
 * and converting it to and from JSON with a generated Play format.
 */
package model.problemSolution

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import anorm.{RowParser, ~}
import anorm.SqlParser.get
import play.api.libs.json.Format

case class LinkProblemSolution (
                               problem: Int,
                               solution: Int
                               )

object LinkProblemSolution {
  /**
   * The parser fails on any row that lacks either column.
   */
  val parser: RowParser[LinkProblemSolution] = {
    get[Int]("codeprobleme") ~
      get[Int]("codesolution") map {
      case problem ~ solution =>
        LinkProblemSolution(problem,solution)
    }
  }
  implicit val format: Format[LinkProblemSolution] = Jsonx.formatCaseClass[LinkProblemSolution]
}
