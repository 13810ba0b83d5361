/*
 * Reads lightweight summaries of stations of several types with one union query per method. Every
 * branch gives the same four columns, id, code, nom and stationtype, so a single row parser serves
 * both queries. The type is a text label written into each branch, and it is the label that sorts
 * the results.
 */
package dao

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import model.StationSummary
import play.api.db.Database

/** Reads stations across the station types. */
@ImplementedBy(classOf[AnormStationDao])
trait StationDao {
  /** The qualitometers and piezometers of the watershed with this code, ordered by type then id. */
  def getByWatershed(watershed: String): Seq[StationSummary]

  /** Every piezometer, pluviometer, qualitometer, hydrometric station and installation, ordered by type then id. */
  def getAll: Seq[StationSummary]
}

class AnormStationDao @Inject()(database: Database) extends StationDao {
  /**
   * Only name is optional after code. Id and stationtype must be present in every row, or the
   * parse fails.
   */
  private val summaryParser = get[Int]("id") ~ get[Option[String]]("code") ~ get[Option[String]]("nom") ~
    get[String]("stationtype") map {
    case id ~ code ~ name ~ stationType => StationSummary(id, code, name, stationType)
  }

  /**
   * The watershed code is bound as text. The piezometer branch casts its column to varchar to
   * compare against it.
   */
  override def getByWatershed(watershed: String): Seq[StationSummary] = database.withConnection { implicit c =>
    // The column names come from the first select of the union. Sorting by stationtype orders the
    // labels as text, so piezometry rows come before quality rows.
    SQL("""select codepiezometre as id, codebss as code, nom, 'piezometry' as stationtype from piezometres
             where codebassinversant::varchar = {ws}
           union all
           select codequalitometre as id, codebss as code, nom, 'quality' as stationtype from qualitometres
             where codebassinversant = {ws}
           order by stationtype, id""").on("ws" -> watershed).as(summaryParser.*)
  }

  override def getAll: Seq[StationSummary] = database.withConnection { implicit c =>
    // Only the first branch names its columns, and the later branches line up with it by position.
    // Sorting the labels as text gives hydrometry, installation, piezometry, pluviometry, then
    // quality.
    SQL("""select codepiezometre as id, codebss as code, nom, 'piezometry' as stationtype from piezometres
           union all select codepluviometre, identifiant, nom, 'pluviometry' from pluviometres
           union all select codequalitometre, codebss, nom, 'quality' from qualitometres
           union all select codestation, codehydro, nom, 'hydrometry' from stations_hydro
           union all select id, code, nom, 'installation' from installations
           order by stationtype, id""").as(summaryParser.*)
  }
}
