// Stand-in for the maker's shared library: station event helpers, written from its callers in this project.
package fr.aquasys.utils

import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads}

object EventUtil {
  private val labels = Map("S" -> "Surveillance", "P" -> "Préventif", "C" -> "Curatif")

  /** The label of an event type's one-letter code; an unknown code stands for itself. */
  def getEventLabelByMnemonique(mnemonique: String): String = labels.getOrElse(mnemonique, mnemonique)

  /** {"eventId": 3, "stationId": 12, "email": "a@b.fr"} into (event number, station id, address). */
  val eventIdAndStationIdAndEmailRead: Reads[(Double, Double, String)] = (
    (JsPath \ "eventId").read[Double] and
      (JsPath \ "stationId").read[Double] and
      (JsPath \ "email").read[String]
    ).tupled
}
