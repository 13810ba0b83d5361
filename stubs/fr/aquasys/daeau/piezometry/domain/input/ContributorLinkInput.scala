// Stand-in for the maker's shared library: contributor links as messages send them, written from its callers in this project.
package fr.aquasys.daeau.piezometry.domain.input

import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json._

case class ContributorLinkInput(idStation: Int, idContributor: Int, contributionType: Option[Int] = None,
                                startDate: Option[DateTime] = None, endDate: Option[DateTime] = None)

object ContributorLinkInput {
  implicit val format: OFormat[ContributorLinkInput] = Json.using[Json.WithDefaultValues].format[ContributorLinkInput]

  /** {"contributorLinks": [...]} */
  val contributorLinksRead: Reads[Seq[ContributorLinkInput]] = (JsPath \ "contributorLinks").read[Seq[ContributorLinkInput]]
}
