/*
 * Turns each row that AnormOperationDao.getAllOperations selects into an OperationOutput through
 * one anorm parser chaining 36 column readers. The readers cover the operation's own columns plus
 * codelaboprincipal, which holds the sample's principal laboratory and fills labo. The get chain,
 * the pattern and the constructor call are parallel lists of 36 entries in the same order as the
 * case-class fields. Any column added to or removed from the query must change all four in step.
 * Labels such as longeur and ombrag are matched literally, so they must be spelled exactly as the
 * query returns them.
 */
package model.searchAnalysis

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/**
 * An operation with its sample's principal laboratory, as AnormOperationDao.getAllOperations selects it.
 */
case class OperationOutput(id: Int, date: Option[DateTime], qualitometer: Int, point: Option[Int],
                           qualification: Option[Int], status: Option[Int], support: Option[Int],
                           producer: Option[Int], sampler: Option[Int], determiner: Option[Int],
                           comment: Option[String], length: Option[Double], meanWidth: Option[Double],
                           interpretation: Option[String], principalConservationMode: Option[String],
                           secondConservationMode: Option[String], wetArea: Option[Double],
                           particularSituation: Option[String], biologicalProtocol: Option[String],
                           speed: Option[String], shading: Option[String], continuous: Option[String],
                           resultComment: Option[String], microSampling: Option[String],
                           seasonality: Option[String], localization: Option[String],
                           producerContact: Option[Int], samplerContact: Option[Int], determinerContact: Option[Int],
                           analysisMethod: Option[String], accreditation: Option[String],
                           bankingAllowed: Option[String], campaign: Option[Int], updateDate: Option[DateTime],
                           updateLogin: Option[String], labo: Option[Double])

object OperationOutput {
  /**
   * Only codeoperation and codequalitometre are required Ints, and a NULL in either fails the row.
   * Every other column is optional and becomes None when NULL. codelaboprincipal is read as a
   * Double, while the other codes are Ints.
   */
  val parser: RowParser[OperationOutput] =
    get[Int]("codeoperation") ~ get[Option[DateTime]]("datedebut") ~ get[Int]("codequalitometre") ~
      get[Option[Int]]("codepoint") ~ get[Option[Int]]("qualification") ~ get[Option[Int]]("statut") ~
      get[Option[Int]]("supportbiologique") ~ get[Option[Int]]("codeproducteur") ~ get[Option[Int]]("codepreleveur") ~
      get[Option[Int]]("codedeterminateur") ~ get[Option[String]]("commentaires") ~ get[Option[Double]]("longeur") ~
      get[Option[Double]]("largeurmoyenne") ~ get[Option[String]]("interpretation") ~
      get[Option[String]]("modeconservationprincipal") ~ get[Option[String]]("modeconservationsecondaire") ~
      get[Option[Double]]("superficiemouillee") ~ get[Option[String]]("situationparticuliere") ~
      get[Option[String]]("protocolebiologique") ~ get[Option[String]]("vitesse") ~ get[Option[String]]("ombrag") ~
      get[Option[String]]("continu") ~ get[Option[String]]("commentaireresultat") ~
      get[Option[String]]("microprelevement") ~ get[Option[String]]("saisonnalite") ~
      get[Option[String]]("localisation") ~ get[Option[Int]]("contactproducteur") ~
      get[Option[Int]]("contactpreleveur") ~ get[Option[Int]]("contactdeterminateur") ~
      get[Option[String]]("methodeanalyse") ~ get[Option[String]]("accreditation") ~
      get[Option[String]]("bancarisationautorise") ~ get[Option[Int]]("codecampagne") ~
      get[Option[DateTime]]("datemaj") ~ get[Option[String]]("loginmaj") ~ get[Option[Double]]("codelaboprincipal") map {
      // The local names differ from the fields in places: conservation1 and conservation2 fill
      // principalConservationMode and secondConservationMode, situation fills particularSituation,
      // protocol fills biologicalProtocol and banking fills bankingAllowed.
      case id ~ date ~ qualitometer ~ point ~ qualification ~ status ~ support ~ producer ~ sampler ~ determiner ~
        comment ~ length ~ meanWidth ~ interpretation ~ conservation1 ~ conservation2 ~ wetArea ~ situation ~
        protocol ~ speed ~ shading ~ continuous ~ resultComment ~ microSampling ~ seasonality ~ localization ~
        producerContact ~ samplerContact ~ determinerContact ~ analysisMethod ~ accreditation ~ banking ~
        campaign ~ updateDate ~ updateLogin ~ labo =>
        // The call is positional over 36 arguments, many of them Option[String] or Option[Int]
        // side by side. A value shifted by one would compile and land in the neighbouring field,
        // so keep the order identical to the pattern above.
        OperationOutput(id, date, qualitometer, point, qualification, status, support, producer, sampler, determiner,
          comment, length, meanWidth, interpretation, conservation1, conservation2, wetArea, situation, protocol,
          speed, shading, continuous, resultComment, microSampling, seasonality, localization, producerContact,
          samplerContact, determinerContact, analysisMethod, accreditation, banking, campaign, updateDate,
          updateLogin, labo)
    }
}
