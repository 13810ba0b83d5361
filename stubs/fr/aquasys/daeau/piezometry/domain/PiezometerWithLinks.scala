// Stand-in for the maker's shared library: a piezometer with its linked data, as read, created and updated, written from its callers in this project.
package fr.aquasys.daeau.piezometry.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.piezometry.model.Piezometer
import fr.aquasys.daeau.station.links.accessibilities.Accessibilities
import fr.aquasys.daeau.station.links.altimetrySystem.StationAltimetrySystem
import fr.aquasys.daeau.station.links.contributor.StationContributor
import fr.aquasys.daeau.station.links.landmark.StationLandmark
import fr.aquasys.daeau.station.links.watermass.StationWatermass
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json, OFormat}

/** The linked data of a piezometer; a list left out is left as it is by an update. */
case class PiezometerLinks(id: Int, link_altimetrySystems: Option[Seq[StationAltimetrySystem]] = None,
                           link_landmarks: Option[Seq[StationLandmark]] = None,
                           link_watermasses: Option[Seq[StationWatermass]] = None,
                           link_contributors: Option[Seq[StationContributor]] = None,
                           link_accessibilities: Option[Seq[Accessibilities]] = None)

object PiezometerLinks {
  implicit val format: OFormat[PiezometerLinks] = Json.using[Json.WithDefaultValues].format[PiezometerLinks]
}

/** controlErrors: what the measures-situation check found (read by id only). */
case class PiezometerWithLinks(id: Option[Int] = None, code: Option[String] = None, designation: Option[String] = None,
                               name: Option[String] = None, townCode: Option[String] = None,
                               creationDate: Option[DateTime] = None, closeDate: Option[DateTime] = None,
                               x: Option[Double] = None, y: Option[Double] = None, projection: Option[Int] = None,
                               altitude: Option[Double] = None, nature: Option[Int] = None, watershed: Option[Int] = None,
                               contactCode: Option[Int] = None, comment: Option[String] = None,
                               updateDate: Option[DateTime] = None, updateLogin: Option[String] = None,
                               link_altimetrySystems: Option[Seq[StationAltimetrySystem]] = None,
                               link_landmarks: Option[Seq[StationLandmark]] = None,
                               link_watermasses: Option[Seq[StationWatermass]] = None,
                               link_contributors: Option[Seq[StationContributor]] = None,
                               link_accessibilities: Option[Seq[Accessibilities]] = None,
                               controlErrors: Option[Seq[String]] = None) {
  def links(stationId: Int): PiezometerLinks = PiezometerLinks(stationId, link_altimetrySystems, link_landmarks,
    link_watermasses, link_contributors, link_accessibilities)
}

object PiezometerWithLinks {
  def apply(p: Piezometer, links: PiezometerLinks): PiezometerWithLinks = PiezometerWithLinks(Some(p.id), p.code,
    p.designation, p.name, p.townCode, p.creationDate, p.closeDate, p.x, p.y, p.projection, p.altitude, p.nature,
    p.watershed, p.contactCode, p.comment, p.updateDate, p.updateLogin, links.link_altimetrySystems, links.link_landmarks,
    links.link_watermasses, links.link_contributors, links.link_accessibilities)

  implicit val format: OFormat[PiezometerWithLinks] = Jsonx.formatCaseClass[PiezometerWithLinks]
}
