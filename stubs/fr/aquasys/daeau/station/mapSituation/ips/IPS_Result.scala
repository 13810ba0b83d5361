// Stand-in for the maker's shared library: the result of a standardised piezometric index (IPS), written from its callers in this project.
package fr.aquasys.daeau.station.mapSituation.ips

import fr.aquasys.daeau.iaeau.model.GenericIndicator
import fr.aquasys.daeau.station.mapSituation.{IndicatorResult, MapSituationResult}
import fr.aquasys.daeau.station.model.StationLight
import org.joda.time.DateTime

/** The class is the stored IPS class, or else the one of the index value; it is shown by IPS_CLASS. */
case class IPS_Result(indicator: GenericIndicator) extends IndicatorResult {
  def toMapResult(s: StationLight, lastMeasureDate: Option[DateTime], lastMeasureValue: Option[Double]): MapSituationResult = {
    val ipsClass = indicator.classId.orElse(indicator.value.map(IPS_Result.classOf))
    result(s, ipsClass.flatMap(IPS_Result.IPS_CLASS.get), indicator.threshold.orElse(ipsClass.flatMap(IPS_Result.LABELS.get)),
      lastMeasureDate, lastMeasureValue)
  }
}

object IPS_Result {
  /** IPS class (-3 very low .. 3 very high) to the shown class id (1 .. 7). */
  val IPS_CLASS: Map[Int, Int] = (-3 to 3).map(c => c -> (c + 4)).toMap

  val LABELS: Map[Int, String] = Map(-3 -> "Très bas", -2 -> "Bas", -1 -> "Modérément bas", 0 -> "Autour de la normale",
    1 -> "Modérément haut", 2 -> "Haut", 3 -> "Très haut")

  /** The usual IPS bounds: -1.28, -0.84, -0.25, 0.25, 0.84, 1.28. */
  def classOf(ips: Double): Int = {
    val bounds = Seq(-1.28, -0.84, -0.25, 0.25, 0.84, 1.28)
    bounds.count(b => ips >= b) - 3
  }
}
