package dao.searchAnalysis.itf

import com.google.inject.ImplementedBy
import dao.searchAnalysis.AnormAnalysisDao
import domain.output.AnalysisOutput
import model.searchAnalysis.Analysis

/**
  * DAO for available analysis
  */
@ImplementedBy(classOf[AnormAnalysisDao])
trait AnalysisDao {
  /**
    * Find analysis depending given sample ID
    * @param idSample ID of the sample
    * @param idStation ID of the station
    * @param bssCode Code of the station used in the sample
    * @return A sequence of analysis
    */
  def findBySample(idSample: Double, idStation: Double, bssCode: String): Seq[AnalysisOutput]

  /**
    * Get all analysis
    * @return A sequence of analysis
    */
  def getAll(stationsBss: Seq[String]): Seq[Analysis]
}
