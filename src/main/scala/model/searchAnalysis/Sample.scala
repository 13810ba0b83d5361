/*
 * Describes one sampling record and reads it from a database row through Anorm. The companion's
 * parser reads seventeen named columns, chained with ~, and destructures them in the same order
 * into the case class. dateStart and hourStart are vars, so callers can change them after parsing.
 */
package model.searchAnalysis

import anorm.SqlParser._
import anorm._
import org.joda.time.DateTime

/**
 * Only the first five fields are required; every optional field defaults to None when a Sample is
 * built in code.
 */
case class Sample(
                   id: Double,
                   qualitometer: Double,
                   var dateStart: DateTime,
                   var hourStart: DateTime,
                   operation: Double,
                   comment: Option[String] = None,
                   producer: Option[Int] = None,
                   producerRef: Option[String] = None,
                   support: Option[String] = None,
                   piezometerLevel: Option[String] = None,
                   representativeness: Option[Int] = None,
                   operator: Option[String] = None,
                   startDepth: Option[Double] = None,
                   endDepth: Option[Double] = None,
                   laboNumber: Option[String] = None,
                   labo: Option[Double] = None,
                   refLabo: Option[String] = None
                 )

object Sample {
  val parser: RowParser[Sample] =
    // The non-Option getters make the row fail to parse when their column is null or missing,
    // while the Option getters yield None.
    get[Double]("numprelevement") ~
      get[Double]("codequalitometre") ~
      get[DateTime]("datedebut") ~
      get[DateTime]("heuredebut") ~
      get[Double]("codeoperation") ~
      get[Option[String]]("commentaire") ~
      get[Option[Int]]("codeproducteurprincipal") ~
      get[Option[String]]("referenceproducteurprincipal") ~
      get[Option[String]]("codesupportprincipal") ~
      get[Option[String]]("niveaupiezoavantprelevement") ~
      get[Option[Int]]("representativite") ~
      get[Option[String]]("operateur") ~
      get[Option[Double]]("profdebut") ~
      get[Option[Double]]("proffin") ~
      get[Option[String]]("numlaboprincipal") ~
      get[Option[Double]]("codelaboprincipal") ~
      get[Option[String]]("referencelaboprincipal") map {
      // The names here bind by position, so they must follow the getter order exactly; swapping
      // two neighbours of the same type, such as comment and producerRef, would compile but
      // exchange their values.
      case id ~ qualitometer ~ dateStart ~ hourStart ~ operation ~ comment ~ producer ~ producerRef ~ support ~
        piezometerLevel ~ representativeness ~ operator ~ startDepth ~ endDepth ~
        laboNumber ~ labo ~ refLabo =>
        Sample(id, qualitometer, dateStart, hourStart, operation, comment, producer, producerRef, support,
          piezometerLevel, representativeness, operator, startDepth, endDepth,
          laboNumber, labo, refLabo)
    }
}
