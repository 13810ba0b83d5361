package dao.piezometer

import javax.inject.Inject

import anorm.SqlParser.scalar
import anorm.{BatchSql, NamedParameter, SQL}
import dao.piezometer.itf.EventDao
import model.Event
import play.api.db.Database

/**
  *
  * Gestion de la persistance des événements pour un piézomètre
  *
  * @param database source de connexions
  *
  */
class AnormEventDao @Inject()(database: Database) extends EventDao {

  /**
    *
    * Insère les événements spécifiés pour le piézomètre donné
    *
    * @param events   les événements à insérer pour le piézomètre
    * @param idpiezo code du piézomètre
    */
  override def insert(events: Seq[Event], idpiezo: Int): Unit = if (!events.isEmpty) database.withConnection {
    // An empty events list skips the query entirely. New events are numbered after the highest
    // numero already stored for this piezometer.
    implicit cnx =>
      // calcul de la plus grande valeur de clé numéro pour le piézomètre spécifié
      val max = SQL("select max(e.numero) from evenements e where e.codepiezometre={idpiezo}")
        .on('idpiezo -> idpiezo).as(scalar[Int].singleOpt)

      // Calcul du numéro du nouvel événement
      var idEvent = max match {
        case Some(pk) => pk + 1
        // With no stored number, numbering starts at 1; with max 4, three events get 5, 6 and 7.
        case None => 1
      }

      // Insertion batch des événements, chaque événement suivant reçoit le numéro suivant
      BatchSql("INSERT INTO evenements(codepiezometre, numero,dateevenement,commentaires) " +
        "VALUES({codepiezometre},{numero},{dateevenement},{commentaires})", getNamedParameter(events.head, idpiezo, idEvent),
        events.tail.map(t => {
          // Incremented before use because the head event already took the first number.
          idEvent += 1
          getNamedParameter(t, idpiezo, idEvent)
        }): _*
      ).execute

  }

  /**
    *
    * Encapsulation des paramètres de l'événement dans une instance de named parameter
    *
    * @param event   l'événement à traiter
    * @param idPiezo identifiant de piézomètre
    * @param idEvent identifiant de l'événement
    * @return une instance de named parameter contenant les informations de l'événement
    */
  private def getNamedParameter(event: Event, idPiezo: Int, idEvent: Int) = {
    // These keys must match the placeholders in the insert statement.
    Seq[NamedParameter](
      "codepiezometre" -> idPiezo,
      "numero" -> idEvent,
      "dateevenement" -> event.eventDate.toDate,
      "commentaires" -> event.comment
    )
  }
}
