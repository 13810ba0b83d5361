/*
 * Reads and writes per-station-type parameter threshold settings in the analyses_seuils_stations
 * table through Anorm, with each row identified by station type and parameter code. The single-row
 * methods each borrow a connection from the Play database for one statement.
 * updateQualityIndicators applies a batch of mixed inserts, updates and deletes inside one
 * transaction by passing its connection implicitly to the three helper methods. Each write returns
 * the affected row count, and the batch returns the sum of those counts.
 */
package dao.searchAnalysis

import java.sql.Connection
import javax.inject.Inject

import anorm._
import dao.searchAnalysis.itf.AnalysisThresholdStationDao
import fr.aquasys.rabbitmq.util.LogUtil
import model.AnalysisThresholdStation
import model.input.QualityIndicatorInput
import play.api.db.Database

/**
 * logUtil is used only to report batch entries whose update type is not recognised.
 */
class AnormAnalysisThresholdStationDao @Inject() (database: Database, logUtil: LogUtil)  extends AnalysisThresholdStationDao  {

  /**
    * Get an analysisThresholdStation according to station type and parameter code
    *
    * @param stationType, station type
    * @param code, parameter code
    * @return
    */
  override def get(stationType: String, code: String): Option[AnalysisThresholdStation] = {
    // singleOpt yields None when no row matches, and makes the parse fail if more than one row
    // matches the pair.
    database.withConnection { implicit c =>
      // The interpolated values are sent as bound statement parameters, not spliced into the SQL
      // text.
      SQL"""
           select * from analyses_seuils_stations where codeparametre = $code and typestation = $stationType
           """.as(AnalysisThresholdStation.parser.singleOpt)
    }
  }

  /**
    * Get all analysesLimitStations
    * @return
    */
  override def getAll(): Seq[AnalysisThresholdStation] = {
    database.withConnection { implicit c =>
      SQL" select * from analyses_seuils_stations".as(AnalysisThresholdStation.parser.*)
    }
  }

  /**
    * Create a analysisThresholdStation
    *
    * @param analysisThresholdStation, analysisThresholdStation
    * @return
    */
  override def create(analysisThresholdStation: AnalysisThresholdStation): Int = {
    database.withConnection { implicit c =>
      SQL"""INSERT INTO analyses_seuils_stations(typestation, codeparametre, typeseuil, typeliste)
                  values (${analysisThresholdStation.stationType}, ${analysisThresholdStation.parameterCode},
                          ${analysisThresholdStation.thresholdType}, ${analysisThresholdStation.listType})
            """.executeUpdate()
    }
  }

  /**
    * Update a analysisThresholdStation
    *
    * @param analysisThresholdStation, analysisThresholdStation
    * @return
    */
  override def update(analysisThresholdStation: AnalysisThresholdStation): Int = {
    database.withConnection { implicit c =>
      // Only the threshold and list types change, and the key pair picks the row, so an unknown
      // pair returns 0.
      SQL"""UPDATE analyses_seuils_stations set
                  typeseuil = ${analysisThresholdStation.thresholdType},
                  typeliste = ${analysisThresholdStation.listType}
                  where typestation=${analysisThresholdStation.stationType}
                  and codeparametre=${analysisThresholdStation.parameterCode}
            """.executeUpdate()
    }
  }

  /**
    * Delete a analysisThresholdStation
    *
    * @param stationType
    * @param parameterCode
    * @return
    */
  override def delete(stationType: String, parameterCode: String): Int = {
    database.withConnection { implicit c =>
      SQL"""DELETE from analyses_seuils_stations where
                  typestation = $stationType and codeparametre = $parameterCode
            """.executeUpdate()
    }
  }

  override def updateQualityIndicators(input: Seq[QualityIndicatorInput]): Int = {
    // withTransaction commits once the block returns and rolls back on an exception, so one
    // failing statement undoes the earlier entries of the batch.
    database.withTransaction { implicit c =>
      input.map(qualityIndicator => {
        // The match is on exact, case-sensitive strings, so "insert" falls into the default case.
        qualityIndicator.updateType match {
          case "INSERT" => {
            insertQualityIndicator(qualityIndicator)
          }
          case "UPDATE" => {
            updateQualityIndicator(qualityIndicator)
          }
          case "DELETE" => {
            deleteQualityIndicator(qualityIndicator)
          }
          // An unrecognised type is logged and counted as 0, and the remaining entries still run.
          case _ => {logUtil.error("Unknown updateType when updating problem : " +  qualityIndicator.updateType); 0}
        }
      } ).sum
    }
  }

  /**
   * This runs on the caller's connection and does not commit, so it takes part in the caller's
   * transaction.
   */
  override def insertQualityIndicator(qualityIndicator: QualityIndicatorInput)(implicit c: Connection): Int = {
    SQL"""insert into analyses_seuils_stations (typestation, codeparametre, typeseuil, typeliste)
                 values (${qualityIndicator.stationType.toString}, ${qualityIndicator.parameterCode.toString},
                          ${qualityIndicator.thresholdType}, ${qualityIndicator.listType}
                 )
               """.executeUpdate()
  }

  override def updateQualityIndicator(qualityIndicator: QualityIndicatorInput)(implicit c: Connection): Int = {
      SQL"""update analyses_seuils_stations set
                typeseuil = ${qualityIndicator.thresholdType},
                typeliste = ${qualityIndicator.listType}
                where typestation=${qualityIndicator.stationType.toString}
                and codeparametre=${qualityIndicator.parameterCode.toString}
          """.executeUpdate()
  }

  /**
   * Every row matching both station type and parameter code is removed, and the count says how
   * many were removed.
   */
  override def deleteQualityIndicator(qualityIndicator: QualityIndicatorInput)(implicit c: Connection): Int = {
    SQL"""DELETE from analyses_seuils_stations where
                  typestation = ${qualityIndicator.stationType.toString} and codeparametre = ${qualityIndicator.parameterCode.toString}
            """.executeUpdate()
  }

}
