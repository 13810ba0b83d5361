/*
 * Appends sensor events for one qualitometer to evenements_qualito in a single batch. insert reads
 * the station's current highest event number and numbers the new events one after another from
 * there. getNamedParameter builds the bound values for each row.
 */
package dao.qualitometer

import anorm.SqlParser.scalar
import anorm._
import dao.qualitometer.itf.EventQualitometerDao
import javax.inject.Inject
import model.Event
import play.api.db.Database

/**
  * Implémentation Anorm du DAO sur les évènements capteur
  *
  * @param database () database connection pool
  */
class AnormEventQualitometerDao @Inject()(database: Database) extends EventQualitometerDao {

  /**
    * @see EventQualitometerDao#insert(Seq, Double)
    */
  override def insert(events: Seq[Event], idqualito: Double) = {
    // An empty sequence returns without opening a connection. The batch is built from events.head
    // plus the tail, so it needs at least one event.
    if (events.nonEmpty)
      database.withConnection { implicit c =>
        var idEvent: Int = SQL("select max(e.numero) from evenements_qualito e where e.codequalitometre={idqualito}")
          .on('idqualito -> idqualito)
          .as(scalar[Int].singleOpt) match {
          // When the query gives None, numbering starts at 1; otherwise it starts at max + 1. For
          // example, a max of 7 with three events gives 8, 9 and 10.
          case None     => 1
          case Some(pk) => pk + 1
        }

        BatchSql(
          "INSERT INTO evenements_qualito(codequalitometre, numero,dateevenement,commentaires) VALUES({codequalitometre},{numero},{dateevenement},{commentaires})",
          getNamedParameter(events.head, idEvent, idqualito),
          events.tail.map(event => {
            // The counter is incremented inside map, so the tail's numbers follow the head's in
            // sequence order.
            idEvent += 1
            getNamedParameter(event, idEvent, idqualito)
          }): _*
        ).execute()
      }
  }

  private def getNamedParameter(event: Event, idEvent: Int, idQualito: Double): Seq[NamedParameter] = {
    Seq[NamedParameter](
      "codequalitometre" -> idQualito,
      "numero" -> idEvent,
      "dateevenement" -> event.eventDate.toDate,
      "commentaires" -> event.comment)
  }
}
