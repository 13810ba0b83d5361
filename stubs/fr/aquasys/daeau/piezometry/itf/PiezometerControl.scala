// Stand-in for the maker's shared library: the checks of a piezometer against its measures situation, written from its callers in this project.
package fr.aquasys.daeau.piezometry.itf

import fr.aquasys.daeau.piezometry.domain.PiezometerWithLinks
import fr.aquasys.daeau.piezometry.model.situation.PiezoChronicSituation
import javax.inject.Singleton

@Singleton
class PiezometerControl {
  /** The piezometer with the errors its measures show (an empty list when none). */
  def checkControlErrors(piezometer: PiezometerWithLinks, situation: PiezoChronicSituation): PiezometerWithLinks = {
    val errors = Seq(
      Option.when(situation.nbMeasuresAfterDate > 0)(s"${situation.nbMeasuresAfterDate} measure(s) dated after ${situation.date}"),
      Option.when(situation.nbMeasuresWithoutValue > 0)(s"${situation.nbMeasuresWithoutValue} measure(s) without value"),
      for (created <- piezometer.creationDate; first <- situation.firstMeasureDate if first.isBefore(created))
        yield s"measures before the creation date ($first < $created)",
      for (closed <- piezometer.closeDate; last <- situation.lastMeasureDate if last.isAfter(closed))
        yield s"measures after the close date ($last > $closed)"
    ).flatten
    piezometer.copy(controlErrors = Some(errors))
  }
}
