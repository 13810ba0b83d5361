/*
 * Lists the contributors of piezometers, qualitometers, hydrometric stations and pluviometers for
 * one contributor type. Each public method passes its own table and station column to the private
 * contributors query, which runs the same select on that table. Because the station column is
 * renamed to codestation, one StationContributorLink parser reads the rows of all four tables.
 */
package dao

import anorm._
import com.google.inject.ImplementedBy
import domain.referencial.StationContributorLink
import javax.inject.Inject
import play.api.db.Database

/** The contributors (intervenants) of the stations of each type, for one kind of contribution. */
@ImplementedBy(classOf[AnormReferencialDao])
trait ReferencialDao {
  def getPiezometerContributors(contributorType: Int): Seq[StationContributorLink]
  def getQualitometerContributors(contributorType: Int): Seq[StationContributorLink]
  def getHydrometerContributors(contributorType: Int): Seq[StationContributorLink]
  def getPluviometerContributors(contributorType: Int): Seq[StationContributorLink]
}

class AnormReferencialDao @Inject()(implicit database: Database) extends ReferencialDao {
  /** Each type's contributor links sit in its own table, keyed by its station column. */
  private def contributors(table: String, stationColumn: String, contributorType: Int): Seq[StationContributorLink] =
    // The table and column names are spliced into the SQL text, while the contributor type is
    // bound as a parameter. Every caller passes fixed literals from this class.
    database.withConnection { implicit c =>
      // Distinct collapses repeated station/contributor pairs. The rows are ordered by station and
      // then by contributor, so the answer is stable from call to call.
      SQL(s"""select distinct $stationColumn as codestation, codeintervenant from $table
              where typeintervenant = {type} order by codestation, codeintervenant""")
        .on("type" -> contributorType).as(StationContributorLink.parser.*)
    }

  override def getPiezometerContributors(contributorType: Int): Seq[StationContributorLink] =
    contributors("piezometres_intervenants", "codepiezometre", contributorType)

  override def getQualitometerContributors(contributorType: Int): Seq[StationContributorLink] =
    contributors("qualitometres_intervenants", "codequalitometre", contributorType)

  override def getHydrometerContributors(contributorType: Int): Seq[StationContributorLink] =
    // In the hydrometric table the station column is already named codestation, so the alias
    // changes nothing there.
    contributors("stations_hydro_intervenants", "codestation", contributorType)

  override def getPluviometerContributors(contributorType: Int): Seq[StationContributorLink] =
    contributors("pluviometres_intervenants", "codepluviometre", contributorType)
}
