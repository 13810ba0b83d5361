/*
 * Loads samples from the prelevements table, either all of them, by station, by station and
 * operation, or by station and a group of operations. Each method opens one connection from the
 * injected Play Database, runs a single Anorm query and maps every row with Sample.parser into a
 * list. All queries select the same columns in the same order and replace a null heuredebut with a
 * fixed default timestamp, so the parser always receives a value for that column.
 */
package dao.searchAnalysis

import javax.inject.Inject

import anorm._
import dao.searchAnalysis.itf.SampleDao
import model.searchAnalysis.Sample
import play.api.db.Database

class AnormSampleDao @Inject()(database: Database) extends SampleDao {

  override def getAll: Seq[Sample] = {
    database.withConnection { implicit c =>
      SQL"""
           select numprelevement, codequalitometre, datedebut, coalesce(heuredebut, '1899-12-30 00:00:00.000000') as heuredebut, codeoperation, commentaire,
           codeproducteurprincipal, referenceproducteurprincipal, codesupportprincipal, niveaupiezoavantprelevement, representativite, operateur, profdebut, proffin,
           numlaboprincipal, codelaboprincipal, referencelaboprincipal from prelevements
           """.as(Sample.parser.*)
    }
  }

  /**
   * Anorm expands the Seq of station ids into one bound placeholder per element in the IN list, so
   * ids [1.0, 2.0] give in (?, ?).
   */
  override def getAll(stationsId: Seq[Double]): Seq[Sample] = {
    database.withConnection { implicit c =>
      SQL"""
           select numprelevement, codequalitometre, datedebut, coalesce(heuredebut, '1899-12-30 00:00:00.000000') as heuredebut, codeoperation, commentaire,
           codeproducteurprincipal, referenceproducteurprincipal, codesupportprincipal, niveaupiezoavantprelevement, representativite, operateur, profdebut, proffin,
           numlaboprincipal, codelaboprincipal, referencelaboprincipal from prelevements where codequalitometre in ($stationsId)
           """.as(Sample.parser.*)
    }
  }

  /**
   * Unlike the operation lookup, this returns every sample for the station and operation pair, and
   * an empty list when there is none.
   */
  override def find(idOperation: Int, idStation: Double): Seq[Sample] = {
    database.withConnection { implicit c =>
      SQL"""
           select numprelevement, codequalitometre, datedebut, coalesce(heuredebut, '1899-12-30 00:00:00.000000') as heuredebut, codeoperation, commentaire,
           codeproducteurprincipal, referenceproducteurprincipal, codesupportprincipal, niveaupiezoavantprelevement, representativite, operateur, profdebut, proffin,
           numlaboprincipal, codelaboprincipal, referencelaboprincipal from prelevements where codequalitometre = $idStation and codeoperation = $idOperation
           """.as(Sample.parser.*)
    }
  }

  /**
   * Collects the samples of several operations on one station in a single query, so ids [3, 5] on
   * station 10.0 return the samples whose codeoperation is 3 or 5 and whose codequalitometre is
   * 10.0.
   */
  override def getAllByOperationGroup(ids: Seq[Int], idStation: Double): Seq[Sample] = {
    database.withConnection { implicit c =>
      SQL"""
                select
                    p.numprelevement,
                    p.codequalitometre,
                    p.datedebut,
                    coalesce(p.heuredebut, '1899-12-30 00:00:00.000000') as heuredebut,
                    p.codeoperation,
                    p.commentaire,
                    p.codeproducteurprincipal,
                    p.referenceproducteurprincipal,
                    p.codesupportprincipal,
                    p.niveaupiezoavantprelevement,
                    p.representativite,
                    p.operateur,
                    p.profdebut,
                    p.proffin,
                    p.numlaboprincipal,
                    p.codelaboprincipal,
                    p.referencelaboprincipal
                from prelevements p
                where p.codequalitometre = $idStation and p.codeoperation in ($ids)
           """.as(Sample.parser.*)
    }
  }
}
