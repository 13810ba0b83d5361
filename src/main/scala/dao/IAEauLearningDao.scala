package dao

import com.google.inject.ImplementedBy
import model.IAEauLearning

/**
  * Access to the stations' learning information (table apprentissages_iaeau)
  */
@ImplementedBy(classOf[AnormIAEauLearningDao])
trait IAEauLearningDao {

  /** The learnings of a station (none gives an empty list) */
  def getLearning(typeStation: Int, idStation: Int): Seq[IAEauLearning]

  /** Inserts the learning under a new identifier; returns the count inserted */
  def createLearning(learning: IAEauLearning): Int

  /** Updates the learning of that identifier; returns the count updated */
  def updateLearning(learning: IAEauLearning): Int
}
