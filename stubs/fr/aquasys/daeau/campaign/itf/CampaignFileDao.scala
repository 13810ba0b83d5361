// Stand-in for the maker's shared library: the files recorded for campaigns (table campagnes_fichiers), written from its callers in this project.
package fr.aquasys.daeau.campaign.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.campaign.model.CampaignFile
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormCampaignFileDao])
trait CampaignFileDao {
  def getAll(campaignId: Double): Seq[CampaignFile]
}

class AnormCampaignFileDao @Inject()(implicit database: Database) extends CampaignFileDao {
  override def getAll(campaignId: Double): Seq[CampaignFile] = database.withConnection { implicit c =>
    SQL("select * from campagnes_fichiers where codecampagne = {id} order by datemaj desc nulls last, nom")
      .on("id" -> campaignId.toLong).as(CampaignFile.parser.*)
  }
}
