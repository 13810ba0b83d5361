// Stand-in for the maker's shared library: campaigns data access (table campagnes), written from its callers in this project.
package fr.aquasys.daeau.campaign.itf

import java.sql.Connection

import anorm.JodaParameterMetaData._
import anorm.SqlParser.{get => column, scalar}
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.campaign.domain.CampaignQueryParams
import fr.aquasys.daeau.campaign.domain.input.{CampaignInput, CampaignParameterInput, QualityCampaignInput}
import fr.aquasys.daeau.campaign.itf.CampaignTables._
import fr.aquasys.daeau.campaign.model._
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

import scala.util.Try

/** Campaigns are shared: reads answer every campaign whatever the user; writes record the user as loginmaj. */
@ImplementedBy(classOf[AnormCampaignDao])
trait CampaignDao {
  def getAll(stationType: Long, user: String): Seq[Campaign]
  def get(id: Double, user: String): Option[Campaign]
  def getByStation(stationId: Double, stationType: Long, user: String): Seq[Campaign]
  /** (new id, rows inserted) */
  def insert(stationType: Long, campaign: CampaignInput, user: String): (Long, Int)
  /** A quality campaign with its stations, parameters and plannings: (new id, rows inserted). */
  def insertQuality(campaign: QualityCampaignInput, user: String): (Long, Int)
  def update(id: Double, campaign: CampaignInput, user: String): Int
  /** Updates the campaign and replaces its stations, parameters and plannings. */
  def updateQuality(id: Double, campaign: QualityCampaignInput, user: String): Int
  /** Deletes the campaign and its rows; its operations lose its code. */
  def delete(id: Double): Int
  def piezometryCampaignsProgression(stationType: Long, user: String): Seq[CampaignProgress]
  def pluviometryCampaignsProgression(stationType: Long, user: String): Seq[CampaignProgress]
  def qualityCampaignsProgression(stationType: Long, user: String): Seq[CampaignProgress]
  def hydrometryCampaignsProgression(stationType: Long, user: String): Seq[CampaignProgress]
  def installationCampaignsProgression(stationType: Long, user: String): Seq[CampaignProgress]
  def piezometryCampaignProgression(id: Double): Option[CampaignProgress]
  def pluviometryCampaignProgression(id: Double): Option[CampaignProgress]
  def qualityCampaignProgression(id: Double): Option[CampaignProgress]
  def hydrometryCampaignProgression(id: Double): Option[CampaignProgress]
  def installationCampaignProgression(id: Double): Option[CampaignProgress]
  def qualityFollowUp(id: Double): Seq[QualityFollowUp]
  def planningFollowUp(campaignId: Double, planningId: Long): Seq[PlanningFollowUp]
  def getCampaignsActions(params: Option[CampaignQueryParams], user: String): Seq[VisitAction]
  def getInstallationCampaigns(params: Option[CampaignQueryParams], user: String): Seq[Campaign]
  def unlinkOperations(id: Double): Int
}

class AnormCampaignDao @Inject()(implicit database: Database) extends CampaignDao {

  override def getAll(stationType: Long, user: String): Seq[Campaign] = database.withConnection { implicit c =>
    SQL(s"$campaignSelect where c.typestation = {type} order by c.codecampagne").on("type" -> stationType).as(Campaign.parser.*)
  }

  override def get(id: Double, user: String): Option[Campaign] = database.withConnection { implicit c =>
    SQL(s"$campaignSelect where c.codecampagne = {id}").on("id" -> id.toLong).as(Campaign.parser.singleOpt)
  }

  override def getByStation(stationId: Double, stationType: Long, user: String): Seq[Campaign] = database.withConnection { implicit c =>
    SQL(s"""$campaignSelect where c.typestation = {type} and exists (select 1 from campagnes_stations s
           where s.codecampagne = c.codecampagne and s.codestation = {station}) order by c.codecampagne""")
      .on("type" -> stationType, "station" -> stationId.toLong).as(Campaign.parser.*)
  }

  private def insertCampaign(stationType: Long, campaign: CampaignInput, user: String)(implicit c: Connection): Long =
    SQL("""insert into campagnes (typestation, nom, typecampagne, datedebut, datefin, statut, codecontact, commentaire, loginmaj, datemaj)
           values ({type}, {name}, {ctype}, {start}, {end}, {status}, {contact}, {comment}, {user}, now())""")
      .on(NamedParameter("type", stationType) +: fields(campaign, user): _*).executeInsert(scalar[Long].single)

  private def fields(campaign: CampaignInput, user: String): Seq[NamedParameter] = Seq(
    "name" -> campaign.name, "ctype" -> campaign.campaignType, "start" -> campaign.startDate, "end" -> campaign.endDate,
    "status" -> campaign.status, "contact" -> campaign.contactCode, "comment" -> campaign.comment, "user" -> user)

  private def updateCampaign(id: Long, campaign: CampaignInput, user: String)(implicit c: Connection): Int =
    SQL("""update campagnes set nom = {name}, typecampagne = {ctype}, datedebut = {start}, datefin = {end}, statut = {status},
           codecontact = {contact}, commentaire = {comment}, loginmaj = {user}, datemaj = now() where codecampagne = {id}""")
      .on(NamedParameter("id", id) +: fields(campaign, user): _*).executeUpdate()

  override def insert(stationType: Long, campaign: CampaignInput, user: String): (Long, Int) = database.withConnection { implicit c =>
    (insertCampaign(stationType, campaign, user), 1)
  }

  override def update(id: Double, campaign: CampaignInput, user: String): Int = database.withConnection { implicit c =>
    updateCampaign(id.toLong, campaign, user)
  }

  /** Writes the stations, parameters and plannings of a quality campaign; answers the rows written. */
  private def writeQualityRows(id: Long, campaign: QualityCampaignInput)(implicit c: Connection): Int =
    AnormCampaignStationDao.replace(id, campaign.stations) +
      AnormCampaignParameterDao.replace(id, campaign.parameters) +
      AnormCampaignPlanningDao.replace(id, campaign.plannings)

  override def insertQuality(campaign: QualityCampaignInput, user: String): (Long, Int) = database.withTransaction { implicit c =>
    val id = insertCampaign(3, campaign.campaign, user)
    (id, 1 + writeQualityRows(id, campaign))
  }

  override def updateQuality(id: Double, campaign: QualityCampaignInput, user: String): Int = database.withTransaction { implicit c =>
    val updated = updateCampaign(id.toLong, campaign.campaign, user)
    if (updated == 0) 0 else updated + writeQualityRows(id.toLong, campaign)
  }

  override def delete(id: Double): Int = database.withTransaction { implicit c =>
    val params = Seq[NamedParameter]("id" -> id.toLong)
    SQL("update qualitometres_points_operations set codecampagne = null where codecampagne = {id}").on(params: _*).executeUpdate()
    Seq("campagnes_visites_actions", "campagnes_visites", "campagnes_fichiers", "campagnes_plannings", "campagnes_parametres", "campagnes_stations")
      .foreach(t => SQL(s"delete from $t where codecampagne = {id}").on(params: _*).executeUpdate())
    SQL("delete from campagnes where codecampagne = {id}").on(params: _*).executeUpdate()
  }

  /** Progress of the campaigns of a type, or of one of them. */
  private def progression(stationType: Int, id: Option[Long]): Seq[CampaignProgress] = database.withConnection { implicit c =>
    val (table, col, date, extra) = activity(stationType)
    SQL(s"""select c.codecampagne, count(cs.codestation)::int nb,
              (count(cs.codestation) filter (where exists (select 1 from $table m where m.$col = cs.codestation
                 and ${within(date, "c.datedebut", "c.datefin")}$extra)))::int done
            from campagnes c left join campagnes_stations cs on cs.codecampagne = c.codecampagne
            where c.typestation = {type} ${if (id.isDefined) "and c.codecampagne = {id}" else ""}
            group by c.codecampagne order by c.codecampagne""")
      .on(Seq[NamedParameter]("type" -> stationType) ++ id.map(i => NamedParameter("id", i)): _*).as(CampaignProgress.parser.*)
  }

  override def piezometryCampaignsProgression(stationType: Long, user: String): Seq[CampaignProgress] = progression(1, None)
  override def pluviometryCampaignsProgression(stationType: Long, user: String): Seq[CampaignProgress] = progression(2, None)
  override def qualityCampaignsProgression(stationType: Long, user: String): Seq[CampaignProgress] = progression(3, None)
  override def hydrometryCampaignsProgression(stationType: Long, user: String): Seq[CampaignProgress] = progression(4, None)
  override def installationCampaignsProgression(stationType: Long, user: String): Seq[CampaignProgress] = progression(7, None)
  override def piezometryCampaignProgression(id: Double): Option[CampaignProgress] = progression(1, Some(id.toLong)).headOption
  override def pluviometryCampaignProgression(id: Double): Option[CampaignProgress] = progression(2, Some(id.toLong)).headOption
  override def qualityCampaignProgression(id: Double): Option[CampaignProgress] = progression(3, Some(id.toLong)).headOption
  override def hydrometryCampaignProgression(id: Double): Option[CampaignProgress] = progression(4, Some(id.toLong)).headOption
  override def installationCampaignProgression(id: Double): Option[CampaignProgress] = progression(7, Some(id.toLong)).headOption

  /** Operations by their start date within the campaign's dates; analyses read from the station's analyses_<bss code> table. */
  override def qualityFollowUp(id: Double): Seq[QualityFollowUp] = database.withConnection { implicit c =>
    val campaignId = id.toLong
    val campaign = SQL("select datedebut, datefin from campagnes where codecampagne = {id} and typestation = 3").on("id" -> campaignId)
      .as((column[Option[DateTime]]("datedebut") ~ column[Option[DateTime]]("datefin")).singleOpt)
    campaign.toSeq.flatMap { case start ~ end =>
      val parameters = SQL("select * from campagnes_parametres where codecampagne = {id} order by codeparametre")
        .on("id" -> campaignId).as(CampaignParameterInput.parser.*).map(_.parameterCode).distinct
      val stations = SQL("""select cs.codestation, q.codebss from campagnes_stations cs left join qualitometres q
                            on q.codequalitometre = cs.codestation where cs.codecampagne = {id} order by cs.codestation""")
        .on("id" -> campaignId).as((column[Long]("codestation") ~ column[Option[String]]("codebss")).*)
      stations.map { case station ~ bss =>
        val operations = SQL(s"""select m.codeoperation, m.datedebut from qualitometres_points_operations m where m.codequalitometre = {station}
                                 and ${within("datedebut", "{start}", "{end}")} order by m.datedebut, m.codeoperation""")
          .on("station" -> station, "start" -> start, "end" -> end)
          .as((column[Long]("codeoperation") ~ column[Option[DateTime]]("datedebut")).*)
        val analysed: Map[Long, Set[String]] = bss.filter(_ => operations.nonEmpty).flatMap { code =>
          val table = "analyses_" + code.replace('-', '_').replace('/', '_').replace(' ', '_').replace('.', '_')
            .filter(ch => ch.isLetterOrDigit || ch == '_')
          // A station without its analyses table has no analyses.
          Try(SQL(s"""select distinct p.codeoperation, a.codeparametre::text codeparametre from prelevements p join $table a
                      on a.codequalitometre = p.codequalitometre and a.numprelevement = p.numprelevement
                      where p.codequalitometre = {station} and p.codeoperation in ({ops})""")
            .on("station" -> station, "ops" -> operations.map(_._1))
            .as((column[Long]("codeoperation") ~ column[String]("codeparametre")).*)).toOption
        }.getOrElse(Nil).groupBy(_._1).map { case (op, rows) => op -> rows.map(_._2).toSet }
        val ops = operations.map { case op ~ date =>
          OperationFollowUp(op, date, parameters.filter(analysed.getOrElse(op, Set.empty[String]).contains))
        }
        QualityFollowUp(station, ops, parameters.filterNot(p => ops.exists(_.analysedParameters.contains(p))))
      }
    }
  }

  override def planningFollowUp(campaignId: Double, planningId: Long): Seq[PlanningFollowUp] = database.withConnection { implicit c =>
    SQL("select typestation from campagnes where codecampagne = {id}").on("id" -> campaignId.toLong).as(scalar[Int].singleOpt) match {
      case None => Nil
      case Some(stationType) =>
        val (table, col, date, extra) = activity(stationType)
        SQL(s"""select cs.codestation, count(m.$date)::int nb, max(m.$date) lastdate
                from campagnes c join campagnes_stations cs on cs.codecampagne = c.codecampagne
                join campagnes_plannings p on p.codecampagne = c.codecampagne and p.id = {planning}
                left join $table m on m.$col = cs.codestation and ${within(date, "p.datedebut", "p.datefin")}$extra
                where c.codecampagne = {id} group by cs.codestation order by cs.codestation""")
          .on("id" -> campaignId.toLong, "planning" -> planningId).as(PlanningFollowUp.parser.*)
    }
  }

  /** Conditions of CampaignQueryParams on the campaign c. */
  private def filters(params: Option[CampaignQueryParams]): (String, Seq[NamedParameter]) = {
    val p = params.getOrElse(CampaignQueryParams())
    val parts = Seq(
      p.states.filter(_.nonEmpty).map(s => (" and c.statut in ({states})", NamedParameter("states", s))),
      p.startDate.map(d => (" and (c.datefin is null or c.datefin >= {start})", NamedParameter("start", d))),
      p.endDate.map(d => (" and (c.datedebut is null or c.datedebut <= {end})", NamedParameter("end", d)))
    ).flatten
    (parts.map(_._1).mkString, parts.map(_._2))
  }

  override def getInstallationCampaigns(params: Option[CampaignQueryParams], user: String): Seq[Campaign] = database.withConnection { implicit c =>
    val (where, values) = filters(params)
    SQL(s"$campaignSelect where c.typestation = 7$where order by c.codecampagne").on(values: _*).as(Campaign.parser.*)
  }

  override def getCampaignsActions(params: Option[CampaignQueryParams], user: String): Seq[VisitAction] = database.withConnection { implicit c =>
    val (where, values) = filters(params)
    SQL(s"""select a.* from campagnes_visites_actions a join campagnes c on c.codecampagne = a.codecampagne
            where c.typestation = 7$where order by a.codecampagne, a.codeinstallation, a.id""").on(values: _*).as(VisitAction.parser.*)
  }

  override def unlinkOperations(id: Double): Int = database.withConnection { implicit c =>
    SQL("update qualitometres_points_operations set codecampagne = null where codecampagne = {id}").on("id" -> id.toLong).executeUpdate()
  }
}
