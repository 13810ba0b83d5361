/*
 * Reads the main columns of a per-station analyses table into an Analysis with an anorm parser.
 * The parser only names columns, so any query that uses it must select all ten under these exact
 * names, whichever station's table it reads.
 */
package model.searchAnalysis

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/**
 * A row of a per-station analyses table (analyses_<bss code>), reduced to its main columns.
 */
case class Analysis(id: Double,
                    sample: Double,
                    qualitometer: Double,
                    analysisDate: Option[DateTime],
                    result: Option[Double],
                    parameter: Option[String],
                    unit: Option[String],
                    remark: Option[String],
                    fraction: Option[String],
                    support: Option[String])

object Analysis {
  val parser: RowParser[Analysis] =
    // numanalyse, numprelevement and codequalitometre are required Doubles and fail the row when
    // NULL. The date is an optional DateTime, resultat is an optional Double, and the five code
    // columns are optional strings.
    get[Double]("numanalyse") ~
      get[Double]("numprelevement") ~
      get[Double]("codequalitometre") ~
      get[Option[DateTime]]("dateanalyse") ~
      get[Option[Double]]("resultat") ~
      get[Option[String]]("codeparametre") ~
      get[Option[String]]("codeunite") ~
      get[Option[String]]("coderemarque") ~
      get[Option[String]]("codefraction") ~
      get[Option[String]]("codesupport") map {
      // The five code values are all Option[String] in a row, so their order here must match the
      // get chain exactly.
      case id ~ sample ~ qualitometer ~ date ~ result ~ parameter ~ unit ~ remark ~ fraction ~ support =>
        Analysis(id, sample, qualitometer, date, result, parameter, unit, remark, fraction, support)
    }
}
