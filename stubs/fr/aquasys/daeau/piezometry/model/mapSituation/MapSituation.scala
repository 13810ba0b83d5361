// Stand-in for the maker's shared library: a situation map of a station type, written from its callers in this project.
package fr.aquasys.daeau.piezometry.model.mapSituation

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * A situation map: the data type of its measures (typeId, -1 the piezometric level), its indicator type
 * (IndicatorConstants), its params as JSON text (allStations, stationIds, stats ...) and the date of the
 * last calculation request (launchDate, set when the map is launched).
 */
case class MapSituation(id: Int,
                        name: Option[String] = None,
                        typeId: Option[Int] = None,
                        indicatorType: Option[Int] = None,
                        params: Option[String] = None,
                        launchDate: Option[DateTime] = None)

object MapSituation {
  implicit val format: Format[MapSituation] = Jsonx.formatCaseClass[MapSituation]

  val parser: RowParser[MapSituation] =
    get[Int]("id") ~ get[Option[String]]("nom") ~ get[Option[Int]]("typeid") ~ get[Option[Int]]("typeindicateur") ~
      get[Option[String]]("parametres") ~ get[Option[DateTime]]("datelancement") map {
      case id ~ name ~ typeId ~ indicatorType ~ params ~ launchDate =>
        MapSituation(id, name, typeId, indicatorType, params, launchDate)
    }
}
