// Stand-in for the maker's shared library: the quality station (qualitometer) model, written from its callers in this project.
package fr.aquasys.daeau.quality.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.Format

/**
 * A row of `qualitometres`. `code` is the station's BSS code (empty when it has none): the
 * per-station analyses table is named after it.
 */
case class Qualitometer(id: Int,
                        code: String,
                        name: Option[String] = None,
                        stationType: Option[String] = None,
                        watershed: Option[String] = None,
                        contactCode: Option[Double] = None)

object Qualitometer {
  val parser: RowParser[Qualitometer] =
    get[Int]("codequalitometre") ~
      get[Option[String]]("codebss") ~
      get[Option[String]]("nom") ~
      get[Option[String]]("typestation") ~
      get[Option[String]]("codebassinversant") ~
      get[Option[Double]]("codecontact") map {
      case id ~ code ~ name ~ stationType ~ watershed ~ contact =>
        Qualitometer(id, code.getOrElse(""), name, stationType, watershed, contact)
    }

  implicit val format: Format[Qualitometer] = Jsonx.formatCaseClass[Qualitometer]
}
