/*
 * Reads, updates and deletes rows of evenements_qualito, which are keyed by qualitometer code and
 * event number (numero), and reads parametres_sieau. Each method opens its own connection and runs
 * a single statement, so a caller that chains calls, such as insert, then getLastEventId, then
 * update, gets no shared transaction from this class.
 */
package dao.event

import javax.inject.Inject

import anorm.SqlParser.scalar
import anorm._
import fr.aquasys.daeau.administration.model.SieauParameters
import fr.aquasys.daeau.quality.model.QualitometerEvent
import play.api.db.Database

class AnormQualitoEventDao @Inject()(implicit database: Database) extends QualitoEventDao {

  /**
   * Ordered by station and then by event number, so the events of one station sit together.
   */
  override def getAll: Seq[QualitometerEvent] = database.withConnection { implicit c =>
    SQL("select * from evenements_qualito order by codequalitometre, numero").as(QualitometerEvent.parser.*)
  }

  override def getByStation(stationId: Double): Seq[QualitometerEvent] = database.withConnection { implicit c =>
    SQL("select * from evenements_qualito where codequalitometre = {stationId} order by numero")
      .on("stationId" -> stationId).as(QualitometerEvent.parser.*)
  }

  /**
   * The pair of station and number identifies at most one row. No match gives None, and with
   * singleOpt two or more matching rows make the call fail.
   */
  override def get(stationId: Double, eventId: Int): Option[QualitometerEvent] = database.withConnection { implicit c =>
    SQL("select * from evenements_qualito where codequalitometre = {stationId} and numero = {eventId}")
      .on("stationId" -> stationId, "eventId" -> eventId).as(QualitometerEvent.parser.singleOpt)
  }

  /**
   * Max over zero rows still returns one null row, which scalar of Option reads as None. A station
   * with events 1, 2 and 5 gives Some(5).
   */
  override def getLastEventId(stationId: Double): Option[Int] = database.withConnection { implicit c =>
    SQL("select max(numero) from evenements_qualito where codequalitometre = {stationId}")
      .on("stationId" -> stationId).as(scalar[Option[Int]].single)
  }

  override def update(event: QualitometerEvent): Int = database.withConnection { implicit c =>
    // With coalesce, a None date keeps the stored one. Any other field left as None is written as
    // null, which clears it.
    SQL("""update evenements_qualito set dateevenement = coalesce({date}, dateevenement), type = {eventType},
          commentaires = {comment}, probleme = {problem}, solution = {solution}, datecloture = {closeDate},
          datefin = {endDate} where codequalitometre = {stationId} and numero = {eventId}""")
      .on("date" -> event.date.map(_.toDate), "eventType" -> event.eventType, "comment" -> event.comment,
        "problem" -> event.problem, "solution" -> event.solution, "closeDate" -> event.closeDate.map(_.toDate),
        "endDate" -> event.endDate.map(_.toDate), "stationId" -> event.stationId, "eventId" -> event.eventId)
      .executeUpdate()
  }

  /**
   * The answer is the count of rows deleted. The problem/solution links are removed by
   * EventController, and only when this count is above 0.
   */
  override def delete(stationId: Double, eventId: Int): Int = database.withConnection { implicit c =>
    SQL("delete from evenements_qualito where codequalitometre = {stationId} and numero = {eventId}")
      .on("stationId" -> stationId, "eventId" -> eventId).executeUpdate()
  }

  override def getParameters: Seq[SieauParameters] = database.withConnection { implicit c =>
    SQL("select parametre, valeur from parametres_sieau").as(SieauParameters.parser.*)
  }
}
