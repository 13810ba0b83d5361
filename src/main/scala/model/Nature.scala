/*
 * Reads a codes_sandre row into a Nature with an anorm parser and converts it to and from JSON
 * with formats derived from the case-class fields.
 */
package model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, Reads, Writes}

/**
 * A nature of piezometer: one row of codes_sandre whose champ is PIEZOMETRES.CODENATURE.
 */
case class Nature(code: Int, name: Option[String], label: Option[String], mnemonic: Option[String])

object Nature {
  /**
   * Only code is required, so a NULL code fails the row, while NULL nom, libellelong or mnemonique
   * become None.
   */
  val parser: RowParser[Nature] = {
    get[Int]("code") ~
      get[Option[String]]("nom") ~
      get[Option[String]]("libellelong") ~
      get[Option[String]]("mnemonique") map {
      case code ~ name ~ label ~ mnemonic => Nature(code, name, label, mnemonic)
    }
  }

  implicit val natureReads: Reads[Nature] = Json.reads[Nature]
  implicit val natureWrites: Writes[Nature] = Json.writes[Nature]
}
