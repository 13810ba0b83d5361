// Stand-in for the maker's shared library: the filters of the installation campaign lists, written from its callers in this project.
package fr.aquasys.daeau.campaign.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil
import org.joda.time.DateTime
import play.api.libs.json._

/**
 * Each filter given narrows the list: campaigns whose status is one of `states`, that end on or after
 * `startDate` and start on or before `endDate` (a campaign without a date is open on that side).
 */
case class CampaignQueryParams(states: Option[Seq[Int]] = None, startDate: Option[DateTime] = None, endDate: Option[DateTime] = None)

object CampaignQueryParams {
  implicit val dateFormat: Format[DateTime] = DateTimeFormatUtil.datetimeFormat
  implicit val format: Format[CampaignQueryParams] = Jsonx.formatCaseClass[CampaignQueryParams]
}
