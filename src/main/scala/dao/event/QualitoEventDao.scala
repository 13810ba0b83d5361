package dao.event

import com.google.inject.ImplementedBy
import fr.aquasys.daeau.administration.model.SieauParameters
import fr.aquasys.daeau.quality.model.QualitometerEvent

/**
 * Reads, updates and deletes qualitometer events (evenements_qualito); EventQualitometerDao inserts them.
 */
@ImplementedBy(classOf[AnormQualitoEventDao])
trait QualitoEventDao {
  def getAll: Seq[QualitometerEvent]

  def getByStation(stationId: Double): Seq[QualitometerEvent]

  def get(stationId: Double, eventId: Int): Option[QualitometerEvent]

  /** The station's highest event number, if it has events. */
  def getLastEventId(stationId: Double): Option[Int]

  /** Writes every field but the keys; a missing date keeps the stored one. */
  def update(event: QualitometerEvent): Int

  def delete(stationId: Double, eventId: Int): Int

  /** The application parameters (parametres_sieau). */
  def getParameters: Seq[SieauParameters]
}
