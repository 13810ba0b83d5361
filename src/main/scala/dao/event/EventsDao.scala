/*
 * Contract returning one station kind's events as JSON, bound by default to AnormEventsDao.
 */
package dao.event

import com.google.inject.ImplementedBy
import play.api.libs.json.JsValue

@ImplementedBy(classOf[AnormEventsDao])
trait EventsDao {

  def getStationEventsByIds(stationType: Int, ids: Option[Seq[Int]]): JsValue

}
