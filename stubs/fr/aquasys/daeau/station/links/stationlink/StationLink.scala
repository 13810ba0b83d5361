// Stand-in for the maker's shared library: a link between two stations (table lien_stations), written from its callers in this project.
package fr.aquasys.daeau.station.links.stationlink

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm._
import fr.aquasys.utils.StationTypeUtil.StationType
import play.api.libs.json.{Json, OFormat}

/** One row of lien_stations: station (stationType, stationId) is linked to (stationLinkedType, stationLinkedId). */
case class StationLink(stationType: Int, stationId: Long, stationLinkedType: Int, stationLinkedId: Long)

object StationLink {
  implicit val stationLinkFormat: OFormat[StationLink] = Jsonx.formatCaseClass[StationLink]
}

/** A link with the linked station's type name, code and name. */
case class StationLinkDetailed(stationType: Int,
                               stationId: Long,
                               stationLinkedType: Int,
                               stationLinkedId: Long,
                               typeName: String,
                               stationLinkedCode: Option[String],
                               stationLinkedName: Option[String],
                               city: Option[String],
                               x: Option[Double],
                               y: Option[Double],
                               projection: Option[Int]) {
  /** The link without its place: ids, type name, code and name. */
  def toStringLight: String = Json.obj(
    "stationId" -> stationId,
    "stationType" -> stationType,
    "stationLinkedId" -> stationLinkedId,
    "typeName" -> typeName,
    "stationLinkedCode" -> stationLinkedCode,
    "stationLinkedName" -> stationLinkedName
  ).toString()
}

object StationLinkDetailed {
  implicit val format: OFormat[StationLinkDetailed] = Jsonx.formatCaseClass[StationLinkDetailed]

  val parser: RowParser[StationLinkDetailed] =
    get[Int]("typestation") ~ get[Long]("idstation") ~ get[Int]("typestationliee") ~ get[Long]("idstationliee") ~
      get[Option[String]]("code") ~ get[Option[String]]("nom") ~ get[Option[String]]("codecommune") ~
      get[Option[Double]]("x") ~ get[Option[Double]]("y") ~ get[Option[Int]]("typeprojection") map {
      case t ~ id ~ lt ~ lid ~ code ~ name ~ city ~ x ~ y ~ proj =>
        StationLinkDetailed(t, id, lt, lid, StationType(lt).name, code, name, city, x, y, proj)
    }
}
