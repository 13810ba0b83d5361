/*
 * Reads and writes problems, solutions and their link tables through Anorm SQL on a Play Database.
 * The read methods each open their own connection. updateProblemsSolutions opens one transaction
 * and passes its implicit connection to the insert, update and delete helpers, so every change
 * commits or rolls back together. Deleting a problem or solution that is still referenced in
 * evt_station_probleme_solution sets its end date instead of removing the row. Link sets are
 * replaced wholesale: all rows in scope are deleted, then the given links are inserted.
 */
package dao.problemSolution.itf

import java.sql.Connection
import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import dao.problemSolution.ProblemSolutionDao
import domain.input.{ProblemInput, ProblemSolutionUpdateInput, SolutionInput}
import fr.aquasys.rabbitmq.util.LogUtil
import model.problemSolution.{LinkEventProblemSolution, LinkProblemSolution, Problem, Solution}
import org.joda.time.DateTime
import play.api.db.Database

/**
 * The Database and LogUtil arrive as implicit constructor parameters. logUtil is used only to
 * report an unrecognised updateType.
 */
class AnormProblemSolutionDao @Inject() ()(implicit database: Database, logUtil: LogUtil) extends ProblemSolutionDao {
  override def getAllProblems: Seq[Problem] = database.withConnection { implicit c =>
    SQL"""select * from evt_problemes""".as(Problem.parser.*)
  }

  override def getAllSolutions: Seq[Solution] = database.withConnection { implicit c =>
    SQL"""select * from evt_solutions""".as(Solution.parser.*)
  }

  override def getAllProblemSolutionLinks: Seq[LinkProblemSolution] = database.withConnection { implicit c =>
    SQL"""select * from evt_problemes_solutions""".as(LinkProblemSolution.parser.*)
  }

  override def getAllEventProblemSolutionLinks(stationId : Int, stationType : Int, eventId: Int): Seq[LinkEventProblemSolution] = database.withConnection { implicit c =>
    // Anorm's SQL interpolator binds the three ids as statement parameters, and only links
    // matching all three are returned.
    SQL"""select * from evt_station_probleme_solution where idstation=$stationId and typestation=$stationType and idevenement=$eventId""".as(LinkEventProblemSolution.parser.*)
  }

  /**
   * Returns the summed row counts: problems, then solutions, then links. For example, two problem
   * inserts, one solution update and three links give 2+1+3 = 6. An exception thrown anywhere
   * makes withTransaction roll back every change.
   */
  override def updateProblemsSolutions(input: ProblemSolutionUpdateInput): Int = database.withTransaction { implicit c =>
    // Update problems
    val problemUpdates : Int = input.problemUpdates.map(problem => {
      problem.updateType match {
        case "INSERT" =>
          insertProblem(problem)
        case "UPDATE" =>
          updateProblem(problem)
        case "DELETE" =>
          // DELETE requires problem.id. If it is None, get throws and the whole transaction is
          // abandoned.
          deleteProblem(problem.id.get)
        // An unknown updateType is logged and counts as zero rows; it does not abort the batch.
        case _ =>
          logUtil.error(s"Unknown updateType when updating problem : ${problem.updateType}")
          0
      }
    }).sum
    // Update solutions
    val solutionUpdates : Int = input.solutionUpdates.map(solution => {
      solution.updateType match {
        case "INSERT" =>
          insertSolution(solution)
        case "UPDATE" =>
          updateSolution(solution)
        case "DELETE" =>
          deleteSolution(solution.id.get)
        case _ =>
          logUtil.error(s"Unknown updateType when updating problem : ${solution.updateType}")
          0
      }
    }).sum
    // update problemSolutionLinks
    val linksUpdates : Int = updateAllProblemSolutionLinks(input.linkProblemsSolutions)
    problemUpdates+solutionUpdates+linksUpdates
  }

  override def insertProblem(problem: ProblemInput)(implicit c: Connection): Int = {
    // The new code is the current maximum plus one, so a table whose highest code is 41 gets 42.
    // getOrElse(0) applies only when no row comes back.
    val lastId : Int = SQL"""select max(codeprobleme) from evt_problemes""".as(scalar[Int].singleOpt).getOrElse(0)
    SQL"""insert into evt_problemes (codeprobleme,description,actif,codeproblemeprincipal,datemaj,loginmaj,datefin)
                 values (
                 ${lastId+1},
                 ${problem.label},
                 ${problem.active},
                 ${problem.principalProblem},
                 ${problem.updateDate.map(_.toDate)},
                 ${problem.updateLogin},
                 ${problem.endDate.map(_.toDate)}
                 )
               """.executeUpdate()
  }

  /**
   * Every column is overwritten, so None in an optional input field writes NULL. The target row is
   * chosen by problem.id, which must be present.
   */
  override def updateProblem(problem: ProblemInput)(implicit c: Connection): Int = {
    SQL"""update evt_problemes set
                  description=${problem.label},
                  actif=${problem.active},
                  codeproblemeprincipal=${problem.principalProblem},
                  datemaj=${problem.updateDate.map(_.toDate)},
                  loginmaj=${problem.updateLogin},
                  datefin=${problem.endDate.map(_.toDate)}
                where codeprobleme=${problem.id.get}""".executeUpdate()
  }

  /**
   * Returns the affected row count. A reference count above zero means a soft delete (end-dated
   * now), so station links keep a valid problem code.
   */
  override def deleteProblem(problemId: Int)(implicit c: Connection): Int = {
    // Check if problem is used anywhere
    val count : Int = SQL"SELECT count(*) from evt_station_probleme_solution where probleme = $problemId".as(scalar[Int].singleOpt).getOrElse(0)
    // If used, update the endDate
    if (count > 0){
      // The current Joda time is converted to java.util.Date for binding to datefin.
      val date = new DateTime().toDate
      SQL"update evt_problemes set datefin=$date where codeprobleme = $problemId".executeUpdate()
    }
    // If unused, delete the element
    else {
      SQL"DELETE from evt_problemes where codeprobleme = $problemId".executeUpdate()
    }
  }

  /**
   * Uses the same max-plus-one code assignment as insertProblem, here on codesolution.
   */
  override def insertSolution(solution: SolutionInput)(implicit c: Connection): Int = {
    val lastId : Int = SQL"""select max(codesolution) from evt_solutions""".as(scalar[Int].singleOpt).getOrElse(0)
    SQL"""insert into evt_solutions (codesolution,description,actif,datemaj,loginmaj,changementmateriel,degradation, datefin)
                 values (
                 ${lastId+1},
                 ${solution.label},
                 ${solution.active},
                 ${solution.updateDate.map(_.toDate)},
                 ${solution.updateLogin},
                 ${solution.materielChanged},
                 ${solution.damageSustained},
                 ${solution.endDate.map(_.toDate)}
                 )
               """.executeUpdate()
  }

  /**
   * Overwrites every solution column. Optional fields set to None become NULL, and solution.id
   * must be present.
   */
  override def updateSolution(solution: SolutionInput)(implicit c: Connection): Int = {
    SQL"""update evt_solutions set
                  description=${solution.label},
                  actif=${solution.active},
                  datemaj=${solution.updateDate.map(_.toDate)},
                  loginmaj=${solution.updateLogin},
                  changementmateriel=${solution.materielChanged},
                  degradation=${solution.damageSustained},
                  datefin=${solution.endDate.map(_.toDate)}
                where codesolution=${solution.id.get}""".executeUpdate()
  }

  /**
   * Mirrors deleteProblem: a solution still referenced by a station event gets an end date, and an
   * unreferenced one is removed.
   */
  override def deleteSolution(solutionId: Int)(implicit c: Connection): Int = {
    // Check if solution is used anywhere
    val count : Int = SQL"SELECT count(*) from evt_station_probleme_solution where solution = $solutionId".as(scalar[Int].singleOpt).getOrElse(0)
    // If used, update the endDate
    if (count > 0){
      val date = new DateTime().toDate
      SQL"update evt_solutions set datefin=$date where codesolution = $solutionId".executeUpdate()
    }
    // If unused, delete the element
    else {
      SQL"DELETE from evt_solutions where codesolution = $solutionId".executeUpdate()
    }
  }

  /**
   * Runs on the caller's connection, inside its transaction.
   */
  override def updateAllProblemSolutionLinks(links: Seq[LinkProblemSolution])(implicit c: Connection): Int = {
    // Clears the whole link table first, so any link missing from the input disappears. The
    // deleted rows are not counted in the result.
    SQL"delete from evt_problemes_solutions".executeUpdate()
    // An empty links sequence leaves the table empty and returns 0.
    links.map(link => {
      SQL"""insert into evt_problemes_solutions (codeprobleme, codesolution)
                 values (
                 ${link.problem},
                 ${link.solution}
                 )
               """.executeUpdate()
    }).sum
  }

  /**
   * Runs in its own transaction and replaces the links for exactly one station, station type and
   * event. Rows for other events are left untouched.
   */
  override def updateEventProblemSolutionLinks(stationId : Int, stationType : Int, eventId : Int, links: Seq[LinkEventProblemSolution]): Int = database.withTransaction { implicit c =>
    // Deleting before inserting means the stored set ends up equal to the given links rather than
    // a union with the old ones.
    SQL"delete from evt_station_probleme_solution where idstation=$stationId and typestation=$stationType and idevenement=$eventId".executeUpdate()
    // The returned count covers only the inserted rows, one per link. For example, three links
    // return 3 whatever number were deleted.
    links.map(link => {
      SQL"""insert into evt_station_probleme_solution (idstation, typestation, idevenement, probleme, solution)
                 values (
                 $stationId,
                 $stationType,
                 $eventId,
                 ${link.problem},
                 ${link.solution}
                 )
               """.executeUpdate()
    }).sum
  }
}
