/*
 * Reads station links from lien_stations, and reads ESU stations from qualitometres joined to
 * their network memberships. Each query runs on its own pooled connection. Link rows are mapped
 * with QualitometerLink.parser and ESU rows with StationEsuOutput.parser.
 */
package dao.qualitometer

import anorm._
import dao.qualitometer.itf.QualitometerLinkDao
import javax.inject.Inject
import domain.output.StationEsuOutput
import model.QualitometerLink
import play.api.db.Database

/**
  * Link beetween physical station Implémentation Anorm du DAO sur les stations
  *
  * @param database () database connection pool
  */
class AnormQualitometerLinkDao @Inject()(implicit database: Database) extends QualitometerLinkDao {

  /**
    * @see QualitometerLinkDao#get(String)
    */
  override def get(code: String): Seq[QualitometerLink] = database.withConnection { implicit c =>
    // The SQL interpolator binds code as a query parameter instead of splicing it into the
    // statement text.
    SQL"select * from lien_stations where idstation = $code".as(QualitometerLink.parser.*)
  }

  /**
    * @see QualitometerLinkDao#getStations(String)
    */
  override def getStations(code: String): Seq[QualitometerLink] = database.withConnection { implicit c =>
    // Keeps only links where both the station and the linked station have a type from 1 to 4.
    SQL"""select * from lien_stations where idstation = $code and typestation in (1, 2, 3, 4)
           and typestationliee in (1, 2, 3, 4)""".as(QualitometerLink.parser.*)
  }

  /**
    * @see QualitometerLinkDao#getStationsESU()
    */
  override def getStationsESU(): Seq[StationEsuOutput] = database.withConnection { implicit c =>
    // The left join keeps qualitometers with no network, because their null dates pass both date
    // filters. A qualitometer with several currently active networks appears once per network.
    // Only types 1, 2, 3, 5 and 6 with a non-null codebss are returned.
    SQL"""SELECT q.codequalitometre::INTEGER,q.codebss , r.codereseau::INTEGER FROM qualitometres q left join lien_qualito_reseaux r on  r.codequalitometre = q.codequalitometre
             where (r.datedebut <= now() or r.datedebut is null) and (r.datefin > now() or r.datefin is null)
            and typestation in ('1', '2', '3', '5', '6') and q.codebss is not null """.as(StationEsuOutput.parser.*)
  }

  /**
    * @see QualitometerLinkDao#getAll()
    */
  override def getAll(): Seq[QualitometerLink] = database.withConnection { implicit c =>
    // Returns every link, with no filter on station or type.
    SQL"select * from lien_stations".as(QualitometerLink.parser.*)
  }
}
