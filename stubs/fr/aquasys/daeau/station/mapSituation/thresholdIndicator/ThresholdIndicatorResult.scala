// Stand-in for the maker's shared library: the result of a threshold indicator, written from its callers in this project.
package fr.aquasys.daeau.station.mapSituation.thresholdIndicator

import fr.aquasys.daeau.iaeau.model.GenericIndicator
import fr.aquasys.daeau.station.mapSituation.{IndicatorResult, MapSituationResult}
import fr.aquasys.daeau.station.model.StationLight
import org.joda.time.DateTime

/** The class and the name of the threshold reached, read from the stored threshold ("class:name"). */
case class ThresholdIndicatorResult(indicator: GenericIndicator) extends IndicatorResult {
  def toMapResult(s: StationLight, lastMeasureDate: Option[DateTime], lastMeasureValue: Option[Double]): MapSituationResult = {
    val (classId, threshold) = MapSituationResult.extractThreshold(indicator.threshold)
    result(s, classId.orElse(indicator.classId), threshold, lastMeasureDate, lastMeasureValue)
  }
}
