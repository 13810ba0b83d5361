/*
 * Declares reads of qualitometer links, by code or all at once, plus an ESU station list; Guice
 * injects the Anorm implementation by default.
 */
package dao.qualitometer.itf

import com.google.inject.ImplementedBy
import dao.qualitometer.AnormQualitometerLinkDao
import domain.output.StationEsuOutput
import model.QualitometerLink

@ImplementedBy(classOf[AnormQualitometerLinkDao])
trait QualitometerLinkDao {
  def get(code: String): Seq[QualitometerLink]
  def getStations(code: String): Seq[QualitometerLink]
  def getAll(): Seq[QualitometerLink]
  def getStationsESU(): Seq[StationEsuOutput]
}
