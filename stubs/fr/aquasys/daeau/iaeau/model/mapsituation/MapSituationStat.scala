// Stand-in for the maker's shared library: the count of stations per class on a map's last calculation, written from its callers in this project.
package fr.aquasys.daeau.iaeau.model.mapsituation

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.Format

case class MapSituationStat(name: String,
                            date: DateTime,
                            classId: Option[Int],
                            threshold: Option[String],
                            nbStations: Int)

object MapSituationStat {
  implicit val format: Format[MapSituationStat] = Jsonx.formatCaseClass[MapSituationStat]

  val parser: RowParser[MapSituationStat] =
    get[DateTime]("datecalcul") ~ get[Option[Int]]("classe") ~ get[Option[String]]("seuil") ~ get[Int]("nb") map {
      case date ~ classId ~ threshold ~ nb => MapSituationStat("", date, classId, threshold, nb)
    }
}
