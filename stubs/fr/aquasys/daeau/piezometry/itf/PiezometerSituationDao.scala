// Stand-in for the maker's shared library: the situation of piezometers' measures (chroniques_brutes) at a date, written from its callers in this project.
package fr.aquasys.daeau.piezometry.itf

import anorm.SqlParser._
import anorm._
import anorm.JodaParameterMetaData._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.piezometry.model.Piezometer
import fr.aquasys.daeau.piezometry.model.situation.PiezoChronicSituation
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormPiezometerSituationDao])
trait PiezometerSituationDao {
  /**
   * One situation per piezometer that has measures of this type (-1: the raw chronic): those of the nbDays days
   * before `date` (all when nbDays is 0) or after it, of the given qualifications (all when empty).
   */
  def getPiezometerTypeMeasuresSituation(piezometers: List[Piezometer], date: DateTime, nbDays: Int,
                                         qualifications: List[Int], typeId: Int): Seq[PiezoChronicSituation]
}

class AnormPiezometerSituationDao @Inject()(implicit database: Database) extends PiezometerSituationDao {
  override def getPiezometerTypeMeasuresSituation(piezometers: List[Piezometer], date: DateTime, nbDays: Int,
                                                  qualifications: List[Int], typeId: Int): Seq[PiezoChronicSituation] =
    if (piezometers.isEmpty) Seq() else database.withConnection { implicit c =>
      val from = if (nbDays > 0) " and datemesure >= {from}" else ""
      val quals = if (qualifications.nonEmpty) " and qualificationmesure in ({quals})" else ""
      SQL(s"""select codepiezometre, count(*) filter (where datemesure <= {date})::int nb, min(datemesure) firstdate,
                max(datemesure) lastdate, count(*) filter (where datemesure > {date})::int nbafter,
                count(*) filter (where coalesce(valeurmesure, valeurmesurecorrigee, valeurngf, valeurngfcorrigee) is null)::int nbnull
              from chroniques_brutes where codepiezometre in ({ids}) and typeid = {typeId}$from$quals
              group by codepiezometre order by codepiezometre""")
        .on("ids" -> piezometers.map(_.id), "typeId" -> typeId, "date" -> date, "from" -> date.minusDays(nbDays),
          "quals" -> (if (qualifications.isEmpty) List(0) else qualifications))
        .as((int("codepiezometre") ~ int("nb") ~ get[Option[DateTime]]("firstdate") ~ get[Option[DateTime]]("lastdate") ~
          int("nbafter") ~ int("nbnull")).map { case id ~ nb ~ first ~ last ~ after ~ nulls =>
          PiezoChronicSituation(id, date, nb, first, last, after, nulls)
        }.*)
    }
}
