package dao.searchAnalysis.itf

import com.google.inject.ImplementedBy
import dao.searchAnalysis.AnormSampleDao
import model.searchAnalysis.Sample

/**
  * DAO for available samples
  */
@ImplementedBy(classOf[AnormSampleDao])
trait SampleDao {
  /**
    * Find a sample depending given ID and station code
    * @param idOperation ID of the operation
    * @param idStation ID of a station where sample is done
    * @return A sequence matching samples
    */
  def find(idOperation: Int, idStation: Double): Seq[Sample]

  /**
    * Get all samples
    * @return A sequence of samples
    */
  def getAll(stationsId: Seq[Double]): Seq[Sample]

  /**
    * Get all samples
    * @return A sequence of samples
    */
  def getAll: Seq[Sample]

  /**
    * Get all samples depending operation groups
    * @param ids ID of the samples to bring back
    * @return A sequence of samples matching given IDs
    */
  def getAllByOperationGroup(ids: Seq[Int], idStation: Double): Seq[Sample]
}
