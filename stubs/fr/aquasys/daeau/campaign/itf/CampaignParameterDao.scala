// Stand-in for the maker's shared library: the parameters of campaigns (table campagnes_parametres), written from its callers in this project.
package fr.aquasys.daeau.campaign.itf

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.campaign.domain.input.CampaignParameterInput
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormCampaignParameterDao])
trait CampaignParameterDao {
  def getAll(campaignId: Double): Seq[CampaignParameterInput]
  /** Replaces the parameters of the campaign; answers the parameters written. */
  def updateAll(campaignId: Double, parameters: Seq[CampaignParameterInput]): Int
}

object AnormCampaignParameterDao {
  def replace(campaignId: Long, parameters: Seq[CampaignParameterInput])(implicit c: Connection): Int = {
    SQL("delete from campagnes_parametres where codecampagne = {id}").on("id" -> campaignId).executeUpdate()
    parameters.distinct.map { p =>
      SQL("insert into campagnes_parametres (codecampagne, codeparametre, codeunite, codefraction) values ({id}, {parameter}, {unit}, {fraction})")
        .on("id" -> campaignId, "parameter" -> p.parameterCode, "unit" -> p.unitCode, "fraction" -> p.fractionCode).executeUpdate()
    }.sum
  }
}

class AnormCampaignParameterDao @Inject()(implicit database: Database) extends CampaignParameterDao {
  override def getAll(campaignId: Double): Seq[CampaignParameterInput] = database.withConnection { implicit c =>
    SQL("select * from campagnes_parametres where codecampagne = {id} order by codeparametre, codeunite, codefraction")
      .on("id" -> campaignId.toLong).as(CampaignParameterInput.parser.*)
  }

  override def updateAll(campaignId: Double, parameters: Seq[CampaignParameterInput]): Int = database.withTransaction { implicit c =>
    AnormCampaignParameterDao.replace(campaignId.toLong, parameters)
  }
}
