// Stand-in for the maker's shared library: the situation of a piezometer's measures at a date, written from its callers in this project.
package fr.aquasys.daeau.piezometry.model.situation

import org.joda.time.DateTime

/** Counts and bounds of one piezometer's measures of one type (chroniques_brutes), seen at `date`. */
case class PiezoChronicSituation(piezometerId: Int, date: DateTime, nbMeasures: Int, firstMeasureDate: Option[DateTime],
                                 lastMeasureDate: Option[DateTime], nbMeasuresAfterDate: Int, nbMeasuresWithoutValue: Int)
