/*
 * Turns a result row that pairs a station with a contributor into a link object, which can then be
 * written as JSON.
 */
package domain.referencial

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm.~
import play.api.libs.json.Writes

case class StationContributorLink(stationId: Double,
                                  contributorId: Int)

object StationContributorLink {

  def parser = {

    // The station code is read as a Double and the contributor code as an Int, so a row missing
    // either column fails to parse.
    get[Double]("codestation") ~
      get[Int]("codeintervenant") map {
      case stationId ~
        contributorId =>
        StationContributorLink(stationId, contributorId)
    }

  }
  implicit val writeContributor: Writes[StationContributorLink] = Jsonx.formatCaseClass[StationContributorLink]
}
