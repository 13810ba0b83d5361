/*
 * Reads lien_stations rows into QualitometerLink values with an anorm parser and converts them to
 * and from JSON with hand-built combinators whose keys match the case-class field names.
 */
package model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads, Writes}

/**
 * A row of lien_stations: the station (code and type) and the station linked to it.
 */
case class QualitometerLink(station: String, stationType: Int, stationLinked: String, stationLinkedType: Int)

object QualitometerLink {
  /**
   * All four columns are required, so a NULL in any of them fails the whole row instead of
   * yielding a partial link.
   */
  val parser: RowParser[QualitometerLink] =
    get[String]("idstation") ~
      get[Int]("typestation") ~
      get[String]("idstationliee") ~
      get[Int]("typestationliee") map {
      case station ~ stationType ~ linked ~ linkedType => QualitometerLink(station, stationType, linked, linkedType)
    }

  /**
   * Combinator order must follow the apply parameters; swapping two reads of the same type would
   * still compile but fill the wrong fields.
   */
  implicit val qualitomterLinkReads: Reads[QualitometerLink] = (
    (JsPath \ "station").read[String] and
      (JsPath \ "stationType").read[Int] and
      (JsPath \ "stationLinked").read[String] and
      (JsPath \ "stationLinkedType").read[Int]
    )(QualitometerLink.apply _)

  /**
   * unlift(unapply) turns the case-class extractor into the tuple function the write combinator
   * needs.
   */
  implicit val qualitometerLinkWrites: Writes[QualitometerLink] = (
    (JsPath \ "station").write[String] and
      (JsPath \ "stationType").write[Int] and
      (JsPath \ "stationLinked").write[String] and
      (JsPath \ "stationLinkedType").write[Int]
    )(unlift(QualitometerLink.unapply))
}
