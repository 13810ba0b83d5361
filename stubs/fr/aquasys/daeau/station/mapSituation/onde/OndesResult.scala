// Stand-in for the maker's shared library: the result of an ONDE flow observation, written from its callers in this project.
package fr.aquasys.daeau.station.mapSituation.onde

import fr.aquasys.daeau.iaeau.model.GenericIndicator
import fr.aquasys.daeau.station.mapSituation.{IndicatorResult, MapSituationResult}
import fr.aquasys.daeau.station.model.StationLight

/** The stored threshold is the observation code; the result carries its class and label, no measure. */
case class OndesResult(indicator: GenericIndicator) extends IndicatorResult {
  def toMapResult(s: StationLight): MapSituationResult = {
    val (classId, label) = OndesResult.getOndeResult(indicator.threshold.getOrElse("0"))
    result(s, Some(classId), Some(label), None, None)
  }
}

object OndesResult {
  private val codes: Map[String, (Int, String)] = Map(
    "1" -> (1, "Ecoulement visible"),
    "1a" -> (1, "Ecoulement visible acceptable"),
    "1f" -> (2, "Ecoulement visible faible"),
    "2" -> (3, "Ecoulement non visible"),
    "3" -> (4, "Assec"),
    "4" -> (5, "Observation impossible"))

  /** (class id, label) of an observation code; any other code is class 0, no observation. */
  def getOndeResult(code: String): (Int, String) = codes.getOrElse(code.trim.toLowerCase, (0, "Pas d'observation"))
}
