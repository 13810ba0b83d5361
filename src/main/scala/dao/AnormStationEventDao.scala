/*
 * Lists every open event of type 'S' for four station kinds (qualitometers, piezometers,
 * hydrometric stations, rain gauges) in a single UNION query. Each row is parsed into a
 * StationEvent. Each branch joins a station table to its own event table. It keeps only events
 * with no closing date and no end date, and tags each row with a fixed type number: 3, 1, 4 or 2.
 */
package dao

import javax.inject.Inject

import anorm.SqlStringInterpolation
import model.StationEvent
import play.api.db.Database

class AnormStationEventDao @Inject()(implicit database: Database) extends StationEventDao {
  override def getAllMonitored(): Seq[StationEvent] = {
    // The connection is held only while the query runs, and the parsed list is returned after it
    // closes.
    database.withConnection{ implicit c =>
      // UNION drops rows that are identical across branches. Columns line up by position, so each
      // branch must keep the same order. The hydro and rain-gauge branches fill the designation
      // slot with an empty string and put codehydro or identifiant where codebss goes.
      SQL"""
        SELECT
    q.codequalitometre as id, q.codebss, q.codecommune, q.designation, q.nom, q.datecreation, q.datefermeture, q.x, q.y, q.typeprojection, q.altitude, 3 as type,
    e.numero, e.dateevenement, e.heureevenement, e.commentaires, e.solution, e.probleme
FROM qualitometres q, evenements_qualito e WHERE
    q.codequalitometre = e.codequalitometre AND e.type='S' AND e.datecloture IS NULL and e.datefin is null
UNION
SELECT
    q.codepiezometre as id, q.codebss, q.codecommune, q.designation, q.nom, q.datecreation, q.datefermeture, q.x, q.y, q.typeprojection, q.altitude, 1 as type,
    e.numero, e.dateevenement, e.heureevenement, e.commentaires, e.solution, e.probleme
FROM piezometres q, evenements e WHERE
    q.codepiezometre = e.codepiezometre AND e.type='S' AND e.datecloture IS NULL and e.datefin is null
UNION
SELECT
    q.codestation as id, q.codehydro, q.codecommune, '', q.nom, q.datecreation, q.datefermeture, q.x, q.y, q.typeprojection, q.altitude, 4 as type,
    e.numero, e.dateevenement, e.heureevenement, e.commentaires, e.solution, e.probleme
FROM stations_hydro q, evenements_hydro e WHERE
    q.codestation = e.codestation AND e.type='S' AND e.datecloture IS NULL and e.datefin is null
UNION
SELECT
    q.codepluviometre as id, q.identifiant, q.codecommune, '', q.nom, q.datecreation, q.datefermeture, q.x, q.y, q.typeprojection, q.altitude, 2 as type,
    e.numero, e.dateevenement, e.heureevenement, e.commentaires, e.solution, e.probleme
FROM pluviometres q, evenements_pluvio e WHERE
    q.codepluviometre = e.codepluviometre AND e.type='S' AND e.datecloture IS NULL and e.datefin is null
        """.as(StationEvent.parser.*)
    }
  }
}
