package domain.input

import model.problemSolution.LinkProblemSolution
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads}

/**
 * One batch of problem and solution changes, and the whole new set of problem-solution links
 * (problemUpdates and solutionUpdates may be left out and read as empty; the links are required,
 * since they replace the whole link table).
 */
case class ProblemSolutionUpdateInput(problemUpdates: Seq[ProblemInput], solutionUpdates: Seq[SolutionInput],
                                      linkProblemsSolutions: Seq[LinkProblemSolution])

object ProblemSolutionUpdateInput {
  implicit val inputReads: Reads[ProblemSolutionUpdateInput] = (
    (JsPath \ "problemUpdates").readWithDefault[Seq[ProblemInput]](Nil) and
      (JsPath \ "solutionUpdates").readWithDefault[Seq[SolutionInput]](Nil) and
      (JsPath \ "linkProblemsSolutions").read[Seq[LinkProblemSolution]]
    )(ProblemSolutionUpdateInput.apply _)
}
