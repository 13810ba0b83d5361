// Stand-in for the maker's shared library: the plannings of campaigns (table campagnes_plannings), written from its callers in this project.
package fr.aquasys.daeau.campaign.itf

import java.sql.Connection

import anorm.JodaParameterMetaData._
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.campaign.domain.input.CampaignPlanInput
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormCampaignPlanningDao])
trait CampaignPlanningDao {
  def getAll(campaignId: Double): Seq[CampaignPlanInput]
  /** Replaces the plannings of the campaign (those given with their id keep it); answers the plannings written. */
  def updateAll(campaignId: Double, plannings: Seq[CampaignPlanInput]): Int
}

object AnormCampaignPlanningDao {
  def replace(campaignId: Long, plannings: Seq[CampaignPlanInput])(implicit c: Connection): Int = {
    val kept = plannings.flatMap(_.id)
    SQL(s"delete from campagnes_plannings where codecampagne = {id}${if (kept.isEmpty) "" else " and id not in ({kept})"}")
      .on(Seq[NamedParameter]("id" -> campaignId) ++ (if (kept.isEmpty) Nil else Seq(NamedParameter("kept", kept))): _*).executeUpdate()
    plannings.map { p =>
      val values = Seq[NamedParameter]("id" -> campaignId, "start" -> p.startDate, "end" -> p.endDate, "comment" -> p.comment, "plan" -> p.id)
      val updated = if (p.id.isEmpty) 0 else
        SQL("update campagnes_plannings set datedebut = {start}, datefin = {end}, commentaire = {comment} where id = {plan} and codecampagne = {id}")
          .on(values: _*).executeUpdate()
      if (updated > 0) updated else
        SQL("insert into campagnes_plannings (codecampagne, datedebut, datefin, commentaire) values ({id}, {start}, {end}, {comment})")
          .on(values.filterNot(_.name == "plan"): _*).executeUpdate()
    }.sum
  }
}

class AnormCampaignPlanningDao @Inject()(implicit database: Database) extends CampaignPlanningDao {
  override def getAll(campaignId: Double): Seq[CampaignPlanInput] = database.withConnection { implicit c =>
    SQL("select * from campagnes_plannings where codecampagne = {id} order by datedebut, id")
      .on("id" -> campaignId.toLong).as(CampaignPlanInput.parser.*)
  }

  override def updateAll(campaignId: Double, plannings: Seq[CampaignPlanInput]): Int = database.withTransaction { implicit c =>
    AnormCampaignPlanningDao.replace(campaignId.toLong, plannings)
  }
}
