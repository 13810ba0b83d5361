// Stand-in for the maker's shared library: the result of a frequency-statistics indicator, written from its callers in this project.
package fr.aquasys.daeau.station.mapSituation.frequencyStat

import fr.aquasys.daeau.iaeau.model.GenericIndicator
import fr.aquasys.daeau.station.mapSituation.{IndicatorResult, MapSituationResult}
import fr.aquasys.daeau.station.model.StationLight
import org.joda.time.DateTime

/**
 * The map's nbStats statistics cut the values into nbStats + 1 bands (0 .. nbStats); the class is the band
 * reached (stored class, or the one in the threshold "class:name"), kept within those bounds.
 */
case class FrequencyStatResult(indicator: GenericIndicator) extends IndicatorResult {
  def toMapResult(s: StationLight, nbStats: Int, lastMeasureDate: Option[DateTime], lastMeasureValue: Option[Double]): MapSituationResult = {
    val (thresholdClass, threshold) = MapSituationResult.extractThreshold(indicator.threshold)
    val classId = indicator.classId.orElse(thresholdClass).map(c => math.max(0, math.min(nbStats, c)))
    result(s, classId, threshold, lastMeasureDate, lastMeasureValue)
  }
}
