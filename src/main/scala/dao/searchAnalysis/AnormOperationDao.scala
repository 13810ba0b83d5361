/*
 * Reads quality-station operations from qualitometres_points_operations through Anorm. Each method
 * borrows one connection from the injected Play Database for a single query. Rows map through
 * QualityOperation.parser, except getAllOperations, which adds a sample column and maps through
 * OperationOutput.parser. Station and operation ids are bound as SQL parameters by the
 * interpolator, not spliced into the text.
 */
package dao.searchAnalysis

import javax.inject.Inject

import anorm._
import dao.searchAnalysis.itf.OperationDao
import fr.aquasys.daeau.quality.operation.QualityOperation
import model.searchAnalysis.OperationOutput
import play.api.db.Database

class AnormOperationDao @Inject()(database: Database) extends OperationDao {

  /**
   * Matches on the station id and operation id pair; singleOpt gives None when no row matches and
   * fails when more than one does.
   */
  override def find(idOperation: Int, idStation: Double): Option[QualityOperation] = {
    database.withConnection { implicit c =>
      database.withConnection { implicit c =>
        SQL"""
           select * from qualitometres_points_operations where codequalitometre = $idStation and codeoperation = $idOperation
           """.as(QualityOperation.parser.singleOpt)
      }
    }
  }

  override def getAll(stationsId: Seq[Double]): Seq[QualityOperation] = {
    database.withConnection { implicit c =>
      // An empty id list returns an empty result without querying, since the interpolated Seq
      // would otherwise expand to an empty IN () list.
      if(stationsId.isEmpty)
        Seq()
      else
        SQL"""
           select * from qualitometres_points_operations where codequalitometre in ($stationsId)
           """.as(QualityOperation.parser.*)
    }
  }

  override def getAll(): Seq[QualityOperation] = {
    database.withConnection { implicit c =>
      SQL"""
           select * from qualitometres_points_operations
           """.as(QualityOperation.parser.*)
    }
  }

  override def getAllOperations(): Seq[OperationOutput] = {
    database.withConnection { implicit c =>
      // The left join keeps operations that have no sample, with codelaboprincipal null, and
      // yields one row per matching sample, so an operation with two samples appears twice.
      SQL"""select o.codeoperation, o.datedebut,
      o.codequalitometre, o.codepoint,
      o.qualification, o.statut, o.supportbiologique, o.codeproducteur,
      o.codepreleveur, o.codedeterminateur, o.commentaires, o.longeur,
      o.largeurmoyenne, o.interpretation, o.modeconservationprincipal,
      o.modeconservationsecondaire, o.superficiemouillee, o.situationparticuliere,
      o.protocolebiologique, o.vitesse, o.ombrag, o.continu, o.commentaireresultat,
      o.microprelevement, o.saisonnalite,
      o.localisation, o.contactproducteur, o.contactpreleveur, o.contactdeterminateur,
      o.methodeanalyse, o.accreditation,
      o.bancarisationautorise, o.codecampagne, o.datemaj,
      o.loginmaj, p.codelaboprincipal from  qualitometres_points_operations o left join prelevements p
        on (o.codequalitometre = p.codequalitometre and o.codeoperation = p.codeoperation)""".as(OperationOutput.parser.*)
    }
  }

}
