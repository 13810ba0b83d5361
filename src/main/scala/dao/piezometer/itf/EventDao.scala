package dao.piezometer.itf

import com.google.inject.ImplementedBy
import dao.piezometer.AnormEventDao
import model.Event

/**
  * Evenement DAO definition
  */
@ImplementedBy(classOf[AnormEventDao])
trait EventDao {

  /**
    * Insert evenement into database
    *
    * @param events
    * @param idpiezo
    */
  def insert(events: Seq[Event], idpiezo: Int): Unit

}
