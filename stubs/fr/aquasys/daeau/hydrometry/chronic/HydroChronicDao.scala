// Stand-in for the maker's shared library: the hydrometric stations' measures (table chroniques_hydro), written from its callers in this project.
package fr.aquasys.daeau.hydrometry.chronic

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

/** A measure of a hydrometric station: the corrected value, else the raw one. */
case class HydroLastMeasure(hydroId: Int, date: DateTime, value: Option[Double])

@ImplementedBy(classOf[AnormHydroChronicDao])
trait HydroChronicDao {
  /** Each station's last measure among the data types (4 the flow). */
  def getLastMeasures(ids: Seq[Int], typeIds: Seq[Int]): Seq[HydroLastMeasure]
}

class AnormHydroChronicDao @Inject()(implicit database: Database) extends HydroChronicDao {

  override def getLastMeasures(ids: Seq[Int], typeIds: Seq[Int]): Seq[HydroLastMeasure] =
    if (ids.isEmpty || typeIds.isEmpty) Nil else database.withConnection { implicit c =>
      SQL("""select distinct on (codestation) codestation, datemesure, coalesce(valeurmesurecorrigee, valeurmesure) valeur
            from chroniques_hydro where codestation in ({ids}) and typeid in ({typeIds}) order by codestation, datemesure desc""")
        .on("ids" -> ids, "typeIds" -> typeIds)
        .as((get[Int]("codestation") ~ get[DateTime]("datemesure") ~ get[Option[Double]]("valeur") map {
          case id ~ date ~ value => HydroLastMeasure(id, date, value)
        }).*)
    }
}
