/*
 * Reads water-quality analysis rows from per-station tables whose names are "analyses_" plus a
 * cleaned station code, using Anorm over a Play Database connection. findBySample joins one
 * sample's analyses with its sample and operation rows so that missing analysis fields are filled
 * from them, while getAll reads every row of several stations' tables. Both methods catch query
 * failures and return fewer or no rows instead of throwing.
 */
package dao.searchAnalysis

import anorm._
import dao.searchAnalysis.itf.AnalysisDao
import domain.output.AnalysisOutput
import javax.inject.Inject
import model.searchAnalysis.Analysis
import play.api.db.Database

import scala.util.{Failure, Success, Try}

class AnormAnalysisDao @Inject() (database: Database) extends AnalysisDao{

  /**
   * The code "ABC-12/3.x" becomes table "analyses_ABC_12_3_x"; idStation and idSample are bound as
   * parameters, while the table name is spliced in raw through the #$ interpolation.
   */
  override def findBySample(idSample: Double, idStation: Double, bssCode: String): Seq[AnalysisOutput] = {
    // The table name is spliced into the query, so only identifier characters are kept
    val table = "analyses_" + bssCode.replace('-', '_').replace('/', '_').replace(' ', '_').replace('.', '_')
      .filter(ch => ch.isLetterOrDigit || ch == '_')
    database.withConnection { implicit c: java.sql.Connection =>
        // The coalesce chains take the analysis value first, then the sample's main value, then
        // the operation's, and qualification and status end on the literals '4' and '1';
        // prelevement_date is built only when both the sample date and hour exist.
        Try{
          SQL"""select
                    a.numanalyse,
                    a.numprelevement,
                    a.codequalitometre,
                    coalesce(a.dateanalyse, qpo.datedebut) as dateanalyse,
                    a.heureanalyse,
                    coalesce(a.codeproducteur, p.codeproducteurprincipal, qpo.codeproducteur)::DOUBLE PRECISION as codeproducteur,
                    a.referenceproducteur,
                    coalesce(a.codelabo, p.codelaboprincipal) codelabo,
                    a.numlabo,
                    a.referencelabo,
                    a.accreditation,
                    a.resultat,
                    a.codeparametre,
                    a.codeunite,
                    a.coderemarque,
                    a.codelieu,
                    a.codedifficulte,
                    coalesce(a.codequalification, qpo.qualification::varchar(1), '4') as codequalification,
                    a.codemethode,
                    coalesce(a.codefraction, p.codefractionprincipal) as codefraction,
                    a.codemethodefraction,
                    coalesce(a.codesupport, p.codesupportprincipal, qpo.supportbiologique::varchar(5)) as codesupport,
                    coalesce(a.statutmesure, cast(qpo.statut as varchar(1)), '1') as statutmesure,
                    a.commentaireanalyse,
                    a.commentaireresultat,
                    a.numechantillon,
                    a.incertitudeanalytique,
                    a.codesolvant,
                    a.methodeextraction,
                    a.rendementextraction,
                    a.volumefiltre,
                    a.coderesponsable,
                    a.resultatref,
                    a.limitequantification,
                    a.limitedetection,
                    a.seuilsaturation,
                    a.numoperation,
                    a.numdossier,
                    a.profdebut,
                    a.proffin,
                    qpo.datedebut as operation_date,
                    case
                    	when (p.datedebut is not null and p.heuredebut is not null) then
                    		to_timestamp(to_char(p.datedebut, 'DD/MM/YYYY') || ' ' || to_char(p.heuredebut, 'HH24:mi:ss'), 'DD/MM/YYYY HH24:mi:ss')
                    	else null
                    end as prelevement_date,
                    qpo.codepreleveur as preleveur,
                    qpo.codepoint as point,
                    qpo.codeoperation
                from prelevements p join qualitometres_points_operations qpo
                	on (p.codequalitometre = qpo.codequalitometre and p.codeoperation = qpo.codeoperation)
                	join #$table a
                		on (p.codequalitometre = a.codequalitometre and a.numprelevement = p.numprelevement)
                where p.codequalitometre = $idStation and p.numprelevement = $idSample""".as(AnalysisOutput.parser.*)
      } match {
        // Parsed rows are returned in the order the database yields them, since the query has no
        // ordering clause.
        case Success(value) => value
        // Any failure, such as a missing per-station table or a parse error, is printed and turns
        // into an empty result, so callers cannot tell an error from a sample with no analyses.
        case Failure(e) => println("Error on getting analysis : " + e.getMessage); println(e.printStackTrace()); List()
      }
    }
  }

  /**
   * All stations are read over one connection; the result follows the input order, and a code
   * repeated in the input is read again.
   */
  override def getAll(stationsBss: Seq[String]): Seq[Analysis] = database.withConnection { implicit c =>
    stationsBss.flatMap { bss =>
      // The table name is spliced into the query, so only identifier characters are kept
      val tableSuffix = bss.replace('-', '_').replace('/', '_').replace(' ', '_').replace('.', '_')
        .filter(ch => ch.isLetterOrDigit || ch == '_')

      // A failing query for one station becomes None and is dropped by flatten, so the other
      // stations' rows are still returned.
      Try {
        SQL"""
          select * from analyses_#$tableSuffix
              """.as(Analysis.parser.*)
      }.toOption
    }.flatten
  }
}
