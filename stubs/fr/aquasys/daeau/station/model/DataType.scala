// Stand-in for the maker's shared library: a project's data type (a kind of measure), written from its callers in this project.
package fr.aquasys.daeau.station.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.functional.syntax._
import play.api.libs.json.{Format, JsPath, Reads}

/** A data type of a project (row of types_donnees); `project` is the project code it belongs to. */
case class DataType(id: Int, label: String, unit: Option[String] = None, numberDecimal: Option[Int] = None,
                    project: Option[String] = None)

object DataType {
  implicit val format: Format[DataType] = Jsonx.formatCaseClass[DataType]

  /** {"project": "<code>", "dataTypes": [ {id, label, unit?, numberDecimal?}, ... ]} */
  val projectAndDataTypesReads: Reads[(String, Seq[DataType])] = (
    (JsPath \ "project").read[String] and
      (JsPath \ "dataTypes").read[Seq[DataType]]
    ).tupled

  val parser: RowParser[DataType] =
    get[Int]("id") ~ get[String]("libelle") ~ get[Option[String]]("unite") ~ get[Option[Int]]("nb_decimales") ~
      get[String]("code_projet") map {
      case id ~ label ~ unit ~ numberDecimal ~ project => DataType(id, label, unit, numberDecimal, Some(project))
    }
}
