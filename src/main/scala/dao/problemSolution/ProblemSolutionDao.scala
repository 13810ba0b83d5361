/*
 * Declares the data-access contract for problems, solutions, the links between them, and the links
 * tied to one event of a station. Reads take no connection. Most problem, solution and link writes
 * take an implicit java.sql.Connection from the caller, so several writes can share that
 * connection. updateProblemsSolutions and the event-link update take no connection.
 */
package dao.problemSolution

import com.google.inject.ImplementedBy
import dao.problemSolution.itf.AnormProblemSolutionDao
import domain.input.{ProblemInput, ProblemSolutionUpdateInput, SolutionInput}
import model.problemSolution._

import java.sql.Connection

/**
 * Guice injects AnormProblemSolutionDao wherever this trait is requested, unless another binding
 * overrides it.
 */
@ImplementedBy(classOf[AnormProblemSolutionDao])
trait ProblemSolutionDao {

  def getAllProblems: Seq[Problem]

  def updateProblem(problem: ProblemInput)(implicit c: Connection): Int

  def insertProblem(problem: ProblemInput)(implicit c: Connection): Int

  def deleteProblem(problemId: Int)(implicit c: Connection): Int

  def getAllSolutions: Seq[Solution]

  def updateSolution(solution: SolutionInput)(implicit c: Connection): Int

  def insertSolution(solution: SolutionInput)(implicit c: Connection): Int

  def deleteSolution(solutionId: Int)(implicit c: Connection): Int

  def getAllProblemSolutionLinks: Seq[LinkProblemSolution]

  def updateAllProblemSolutionLinks(links: Seq[LinkProblemSolution])
                                   (implicit c: Connection): Int

  def updateProblemsSolutions(input: ProblemSolutionUpdateInput): Int

  /**
   * Event links are selected by the combination of station id, station type and event id, and the
   * update takes the same key.
   */
  def getAllEventProblemSolutionLinks(stationId: Int,
                                      stationType: Int,
                                      eventId: Int): Seq[LinkEventProblemSolution]

  def updateEventProblemSolutionLinks(stationId: Int,
                                      stationType: Int,
                                      eventId: Int,
                                      links: Seq[LinkEventProblemSolution]): Int

}
