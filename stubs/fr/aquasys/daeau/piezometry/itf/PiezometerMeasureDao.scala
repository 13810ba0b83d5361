// Stand-in for the maker's shared library: the piezometers' measures (table chroniques_brutes), written from its callers in this project.
package fr.aquasys.daeau.piezometry.itf

import anorm.JodaParameterMetaData._
import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

/** A measure: its NGF level (corrected first) and its raw measure (corrected first); the value is the level, else the measure. */
case class PiezometerLastMeasure(piezoId: Int, date: DateTime, NGF: Option[Double], measure: Option[Double]) {
  def value: Option[Double] = NGF.orElse(measure)
}

object PiezometerLastMeasure {
  val parser: RowParser[PiezometerLastMeasure] =
    get[Int]("codepiezometre") ~ get[DateTime]("datemesure") ~ get[Option[Double]]("ngf") ~ get[Option[Double]]("mesure") map {
      case id ~ date ~ ngf ~ measure => PiezometerLastMeasure(id, date, ngf, measure)
    }
}

@ImplementedBy(classOf[AnormPiezometerMeasureDao])
trait PiezometerMeasureDao {
  /** Each piezometer's last measure of the data type (-1 the piezometric level), at `maxDate` or before when given. */
  def getLastMeasures(ids: Seq[Int], typeId: Int, maxDate: Option[DateTime] = None): Seq[PiezometerLastMeasure]
  /** The measures keeping the kind of value shown: 1 the NGF level, 2 the depth (the raw measure); any other, both. */
  def convertMeasures(measures: Seq[PiezometerLastMeasure], displayMode: Int): Seq[PiezometerLastMeasure]
}

class AnormPiezometerMeasureDao @Inject()(implicit database: Database) extends PiezometerMeasureDao {

  override def getLastMeasures(ids: Seq[Int], typeId: Int, maxDate: Option[DateTime]): Seq[PiezometerLastMeasure] =
    if (ids.isEmpty) Nil else database.withConnection { implicit c =>
      SQL("""select distinct on (codepiezometre) codepiezometre, datemesure, coalesce(valeurngfcorrigee, valeurngf) ngf,
            coalesce(valeurmesurecorrigee, valeurmesure) mesure from chroniques_brutes
            where codepiezometre in ({ids}) and typeid = {typeId} and ({maxDate}::timestamp is null or datemesure <= {maxDate}::timestamp)
            order by codepiezometre, datemesure desc""")
        .on("ids" -> ids, "typeId" -> typeId, "maxDate" -> maxDate)
        .as(PiezometerLastMeasure.parser.*)
    }

  override def convertMeasures(measures: Seq[PiezometerLastMeasure], displayMode: Int): Seq[PiezometerLastMeasure] =
    displayMode match {
      case 1 => measures.map(_.copy(measure = None))
      case 2 => measures.map(_.copy(NGF = None))
      case _ => measures
    }
}
