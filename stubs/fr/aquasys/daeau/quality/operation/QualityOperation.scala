// Stand-in for the maker's shared library: a quality operation (`qualitometres_points_operations`), written from its callers in this project.
package fr.aquasys.daeau.quality.operation

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.Format

case class QualityOperation(id: Int,
                            qualitometer: Int,
                            date: Option[DateTime] = None,
                            point: Option[Int] = None,
                            qualification: Option[Int] = None,
                            status: Option[Int] = None,
                            support: Option[Int] = None,
                            producer: Option[Int] = None,
                            sampler: Option[Int] = None,
                            determiner: Option[Int] = None,
                            comment: Option[String] = None,
                            campaign: Option[Int] = None,
                            updateDate: Option[DateTime] = None,
                            updateLogin: Option[String] = None)

object QualityOperation {
  /** Reads a `select *` row of qualitometres_points_operations. */
  val parser: RowParser[QualityOperation] =
    get[Int]("codeoperation") ~
      get[Int]("codequalitometre") ~
      get[Option[DateTime]]("datedebut") ~
      get[Option[Int]]("codepoint") ~
      get[Option[Int]]("qualification") ~
      get[Option[Int]]("statut") ~
      get[Option[Int]]("supportbiologique") ~
      get[Option[Int]]("codeproducteur") ~
      get[Option[Int]]("codepreleveur") ~
      get[Option[Int]]("codedeterminateur") ~
      get[Option[String]]("commentaires") ~
      get[Option[Int]]("codecampagne") ~
      get[Option[DateTime]]("datemaj") ~
      get[Option[String]]("loginmaj") map {
      case id ~ qualitometer ~ date ~ point ~ qualification ~ status ~ support ~ producer ~ sampler ~ determiner ~
        comment ~ campaign ~ updateDate ~ updateLogin =>
        QualityOperation(id, qualitometer, date, point, qualification, status, support, producer, sampler, determiner,
          comment, campaign, updateDate, updateLogin)
    }

  implicit val format: Format[QualityOperation] = Jsonx.formatCaseClass[QualityOperation]
}
