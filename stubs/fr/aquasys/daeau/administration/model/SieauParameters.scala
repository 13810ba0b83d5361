// Stand-in for the maker's shared library: one application parameter (table parametres_sieau), written from its callers in this project.
package fr.aquasys.daeau.administration.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

case class SieauParameters(parameter: String, value: Option[String])

object SieauParameters {
  val parser: RowParser[SieauParameters] = get[String]("parametre") ~ get[Option[String]]("valeur") map {
    case parameter ~ value => SieauParameters(parameter, value)
  }
}
