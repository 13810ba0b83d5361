/*
 * Fetches the events of one station kind, chosen by a numeric code, and returns them as JSON. The
 * result can be narrowed to a list of station ids. The id list becomes text for an IN clause that
 * is spliced into the query through Anorm's #$ literal interpolation, so the ids are not bound as
 * parameters.
 */
package dao.event

import javax.inject.Inject

import anorm._
import fr.aquasys.daeau.distribution_unit.domain.DistributionUnitEvent
import fr.aquasys.daeau.hydrometry.domain.HydrologicalEvent
import fr.aquasys.daeau.installation.domain.InstallationEvent
import fr.aquasys.daeau.piezometry.domain.PiezometerEvent
import fr.aquasys.daeau.pluviometry.model.PluviometryEvent
import fr.aquasys.daeau.production_unit.domain.ProductionUnitEvent
import fr.aquasys.daeau.quality.model.QualitometerEvent
import fr.aquasys.utils.StringUtil._
import play.api.db.Database
import play.api.libs.json.Json._

class AnormEventsDao @Inject() (implicit database: Database) extends EventsDao {
  override def getStationEventsByIds(stationType: Int, ids: Option[Seq[Int]]) = {
    // An absent list and an empty list both give None, which adds no WHERE clause. For example,
    // Some(Seq()) returns every event in the chosen table.
    val params: Option[String] = ids match {
      case Some(list) if list.nonEmpty => Some(inList(list))
      case _ => None
    }

    database.withConnection {
      implicit c =>
        // Codes 1 to 4 match the type numbers AnormStationEventDao assigns. Codes 5 to 7 all
        // filter on codeinstallation, each in its own table.
        stationType match {
          // Piezometer
          case 1 => toJson(
            SQL"select * from evenements #${if(params.isDefined) s"where codepiezometre in (${params.get})" else ""}"
              .as(PiezometerEvent.parser.*)
          )
          // Pluviometer
          case 2 => toJson(
            SQL"select * from evenements_pluvio #${if(params.isDefined) s"where codepluviometre in (${params.get})" else ""}"
              .as(PluviometryEvent.parser.*)
          )
          // Qualitometer
          case 3 => toJson(
            SQL"select * from evenements_qualito #${if(params.isDefined) s"where codequalitometre in (${params.get})" else ""}"
              .as(QualitometerEvent.parser.*)
          )
          // Hydrological
          case 4 => toJson(
            SQL"select * from evenements_hydro #${if(params.isDefined) s"where codestation in (${params.get})" else ""}"
              .as(HydrologicalEvent.parser.*)
          )
          // Production
          case 5 => toJson(
            SQL"select * from evenements_unites_prod #${if(params.isDefined) s"where codeinstallation in (${params.get})" else ""}"
              .as(ProductionUnitEvent.parser.*)
          )
          // Distribution
          case 6 => toJson(
            SQL"select * from evenements_udi #${if(params.isDefined) s"where codeinstallation in (${params.get})" else ""}"
              .as(DistributionUnitEvent.parser.*)
          )
          // Installation
          case 7 => toJson(
            SQL"select * from evenements_installations #${if(params.isDefined) s"where codeinstallation in (${params.get})" else ""}"
              .as(InstallationEvent.parser.*)
          )
          // An unknown code yields an empty JSON object rather than an array, so callers may get a
          // different JSON shape.
          case _ => obj()
        }
    }
  }
}
