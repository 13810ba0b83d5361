/*
 * Contract for listing open monitored station events, bound by default to AnormStationEventDao.
 */
package dao

import com.google.inject.ImplementedBy
import model.StationEvent

@ImplementedBy(classOf[AnormStationEventDao])
trait StationEventDao {
  def getAllMonitored(): Seq[StationEvent]
}
