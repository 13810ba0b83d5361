package dao.searchAnalysis.itf

import com.google.inject.ImplementedBy
import dao.searchAnalysis.AnormOperationDao
import fr.aquasys.daeau.quality.operation.QualityOperation
import model.searchAnalysis.OperationOutput

/**
  * DAO for available operation
  */
@ImplementedBy(classOf[AnormOperationDao])
trait OperationDao {
  /**
    * Find an operation depending given ID
    * @param idOperation ID of the operation
    * @return The matching operation
    */
  def find(idOperation: Int, idStation: Double): Option[QualityOperation]

  /**
    * Get all operations
    * @return A sequence of operations
    */
  def getAll(stationsId: Seq[Double]): Seq[QualityOperation]

  /**
    * A sequence of operations
    * @return A sequence of operations
    */
  def getAll(): Seq[QualityOperation]

  /**
    * Get all operations with supports needed for search form
    * @return A sequence of operations with a support
    */
  def getAllOperations(): Seq[OperationOutput]
}
