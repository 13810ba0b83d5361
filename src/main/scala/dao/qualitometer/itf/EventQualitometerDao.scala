/*
 * Declares event insertion for a station id; Guice injects the Anorm implementation by default.
 */
package dao.qualitometer.itf

import com.google.inject.ImplementedBy
import dao.qualitometer.AnormEventQualitometerDao
import model.Event

@ImplementedBy(classOf[AnormEventQualitometerDao])
trait EventQualitometerDao {
  def insert(events : Seq[Event], idqualito : Double)
}
