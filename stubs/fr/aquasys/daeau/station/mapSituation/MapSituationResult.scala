// Stand-in for the maker's shared library: one station's result on a situation map, written from its callers in this project.
package fr.aquasys.daeau.station.mapSituation

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * A station (its light fields), the date of the indicator (now when it has none), the indicator's value,
 * class and threshold name, the map it belongs to and the station's last measure.
 */
case class MapSituationResult(id: Int,
                              date: DateTime,
                              code: Option[String],
                              name: Option[String],
                              city: Option[String],
                              townCode: Option[String],
                              x: Option[Double],
                              y: Option[Double],
                              projection: Option[Int],
                              value: Option[Double] = None,
                              classId: Option[Int] = None,
                              threshold: Option[String] = None,
                              mapId: Option[Int] = None,
                              lastMeasureDate: Option[DateTime] = None,
                              lastMeasureValue: Option[Double] = None)

object MapSituationResult {
  implicit val format: Format[MapSituationResult] = Jsonx.formatCaseClass[MapSituationResult]

  /**
   * A threshold stored as "class:name" (e.g. "2:Alerte") gives (Some(2), Some("Alerte")); a text without a
   * leading class number gives (None, the text).
   */
  def extractThreshold(threshold: Option[String]): (Option[Int], Option[String]) = threshold match {
    case None => (None, None)
    case Some(t) => t.split(":", 2) match {
      case Array(c, name) if c.trim.toIntOption.isDefined => (c.trim.toIntOption, Some(name.trim).filter(_.nonEmpty))
      case _ => t.trim.toIntOption match {
        case Some(c) => (Some(c), None)
        case None => (None, Some(t))
      }
    }
  }
}

/** The common part of the indicator results: a MapSituationResult from the station and indicator. */
trait IndicatorResult {
  def indicator: fr.aquasys.daeau.iaeau.model.GenericIndicator

  protected def result(s: fr.aquasys.daeau.station.model.StationLight, classId: Option[Int], threshold: Option[String],
                       lastMeasureDate: Option[DateTime], lastMeasureValue: Option[Double]): MapSituationResult =
    MapSituationResult(s.id, indicator.date, s.code, s.name, s.city, s.townCode, s.x, s.y, s.projection,
      indicator.value, classId, threshold, indicator.idIndicator, lastMeasureDate, lastMeasureValue)
}
