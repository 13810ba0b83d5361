package dao.searchAnalysis.itf

import java.sql.Connection

import com.google.inject.ImplementedBy
import dao.searchAnalysis.AnormAnalysisThresholdStationDao
import model.AnalysisThresholdStation
import model.input.QualityIndicatorInput

/**
 * DAO for analysis thresholds of stations
 */
@ImplementedBy(classOf[AnormAnalysisThresholdStationDao])
trait AnalysisThresholdStationDao {
  /**
   * Find the threshold configuration of a station type and code
   */
  def get(stationType: String, code: String) : Option[AnalysisThresholdStation]

  /**
   * Get all threshold configurations
   * @return A sequence of threshold configurations
   */
  def getAll(): Seq[AnalysisThresholdStation]

  /**
   * Create a new threshold configuration
   * @param analysisThresholdStation AnalysisThresholdStation object to create
   * @return The result of the creation
   */
  def create(analysisThresholdStation: AnalysisThresholdStation) : Int

  /**
   * Update a threshold configuration
   * @param analysisThresholdStation AnalysisThresholdStation object to update
   * @return The result of the update
   */
  def update(analysisThresholdStation: AnalysisThresholdStation) : Int

  /**
   * Delete a threshold configuration from the repository
   * @param parameterCode Code of the parameter the configuration is linked to
   * @param stationType Type of the station which uses the configuration
   * @return The result of the deletion
   */
  def delete(stationType: String, parameterCode: String) : Int

  /**
   * Unlike the single-row methods below, takes no connection and handles the whole input sequence,
   * returning a single Int for it.
   */
  def updateQualityIndicators(input: Seq[QualityIndicatorInput]): Int

  /**
   * Runs on the caller's implicit connection, as do the update and delete below, so several calls
   * can share one transaction that the caller commits or rolls back.
   */
  def insertQualityIndicator(qualityIndicator: QualityIndicatorInput)(implicit c: Connection): Int

  def updateQualityIndicator(qualityIndicator: QualityIndicatorInput)(implicit c: Connection): Int

  def deleteQualityIndicator(qualityIndicator: QualityIndicatorInput)(implicit c: Connection): Int
}
