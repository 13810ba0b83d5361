// Stand-in for the maker's shared library: the use of a station's sampling points, written from its callers in this project.
package fr.aquasys.daeau.station.links.pointprel

import anorm.SqlParser.scalar
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.utils.StationTypeUtil.{QUALITY, StationType}
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormPointPrelDao])
trait PointPrelDao {
  /** Whether data were taken at the sampling point `codepoint` of the station (a type name or number). */
  def prelDataExists(stationType: String, idStation: Int, codepoint: Int): Boolean
}

class AnormPointPrelDao @Inject()(implicit database: Database) extends PointPrelDao {
  override def prelDataExists(stationType: String, idStation: Int, codepoint: Int): Boolean =
    // Sampling points are the quality stations' ones: a sample (prelevements) of an operation made at the point.
    StationType(stationType) == QUALITY && database.withConnection { implicit c =>
      SQL("""select exists (select 1 from prelevements p join qualitometres_points_operations o
               on o.codequalitometre = p.codequalitometre and o.codeoperation = p.codeoperation
             where o.codequalitometre = {id} and o.codepoint = {point})""")
        .on("id" -> idStation, "point" -> codepoint).as(scalar[Boolean].single)
    }
}
