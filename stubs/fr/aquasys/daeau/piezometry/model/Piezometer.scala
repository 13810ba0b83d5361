// Stand-in for the maker's shared library: a piezometer (a row of piezometres) and its light form, written from its callers in this project.
package fr.aquasys.daeau.piezometry.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm.RowParser
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._

case class Piezometer(id: Int, code: Option[String] = None, designation: Option[String] = None, name: Option[String] = None,
                      townCode: Option[String] = None, creationDate: Option[DateTime] = None, closeDate: Option[DateTime] = None,
                      x: Option[Double] = None, y: Option[Double] = None, projection: Option[Int] = None,
                      altitude: Option[Double] = None, nature: Option[Int] = None, watershed: Option[Int] = None,
                      contactCode: Option[Int] = None, comment: Option[String] = None,
                      updateDate: Option[DateTime] = None, updateLogin: Option[String] = None)

object Piezometer {
  /** A piezometer known by its id and a code (as the measures-situation check builds it). */
  def apply(id: Int, code: String): Piezometer = Piezometer(id, code = Some(code))

  val parser: RowParser[Piezometer] = for {
    id <- int("codepiezometre"); code <- get[Option[String]]("codebss"); designation <- get[Option[String]]("designation")
    name <- get[Option[String]]("nom"); townCode <- get[Option[String]]("codecommune")
    creationDate <- get[Option[DateTime]]("datecreation"); closeDate <- get[Option[DateTime]]("datefermeture")
    x <- get[Option[Double]]("x"); y <- get[Option[Double]]("y"); projection <- get[Option[Int]]("typeprojection")
    altitude <- get[Option[Double]]("altitude"); nature <- get[Option[Int]]("codenature")
    watershed <- get[Option[Int]]("codebassinversant"); contact <- get[Option[Int]]("codecontact")
    comment <- get[Option[String]]("commentaire"); updateDate <- get[Option[DateTime]]("datemaj")
    updateLogin <- get[Option[String]]("usermaj")
  } yield Piezometer(id, code, designation, name, townCode, creationDate, closeDate, x, y, projection, altitude, nature,
    watershed, contact, comment, updateDate, updateLogin)

  implicit val piezometerWrites: OFormat[Piezometer] = Jsonx.formatCaseClass[Piezometer]

  /** {"watershed": code of the watershed} */
  val piezometerWaterShedReads: Reads[Double] = (JsPath \ "watershed").read[Double]

  /** {"login", "id", "contactCode"}: the contact code may be absent or null to unset it. */
  val piezometerContactReads: Reads[(String, Int, Option[Int])] = ((JsPath \ "login").read[String] and
    (JsPath \ "id").read[Int] and (JsPath \ "contactCode").readNullable[Int]).tupled

  /** {"login", "id", "x", "y", "projection"} */
  val piezometerLocalisationReads: Reads[(String, Int, Double, Double, Int)] = ((JsPath \ "login").read[String] and
    (JsPath \ "id").read[Int] and (JsPath \ "x").read[Double] and (JsPath \ "y").read[Double] and
    (JsPath \ "projection").read[Int]).tupled
}

/** What lists of piezometers answer in light mode; lastMeasureDate is filled by the specific list only. */
case class PiezometerLight(id: Int, code: Option[String], name: Option[String], townCode: Option[String],
                           x: Option[Double], y: Option[Double], projection: Option[Int], closeDate: Option[DateTime],
                           lastMeasureDate: Option[DateTime] = None) {
  def toStringLight: String = Json.toJson(this)(PiezometerLight.format).toString
}

object PiezometerLight {
  val parser: RowParser[PiezometerLight] = for {
    id <- int("codepiezometre"); code <- get[Option[String]]("codebss"); name <- get[Option[String]]("nom")
    townCode <- get[Option[String]]("codecommune"); x <- get[Option[Double]]("x"); y <- get[Option[Double]]("y")
    projection <- get[Option[Int]]("typeprojection"); closeDate <- get[Option[DateTime]]("datefermeture")
  } yield PiezometerLight(id, code, name, townCode, x, y, projection, closeDate)

  implicit val format: OFormat[PiezometerLight] = Json.using[Json.WithDefaultValues].format[PiezometerLight]
}
