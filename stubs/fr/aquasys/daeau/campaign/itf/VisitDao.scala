// Stand-in for the maker's shared library: the visits of installation campaigns (tables campagnes_visites, campagnes_visites_actions), written from its callers in this project.
package fr.aquasys.daeau.campaign.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.campaign.model.Visit
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormVisitDao])
trait VisitDao {
  def getCampaignVisits(idCampaign: Long): Seq[Visit]
  /** Deletes the visit of the installation in the campaign and its actions; answers the visits deleted. */
  def deleteVisit(idCampaign: Long, idInstallation: Long): Int
}

class AnormVisitDao @Inject()(implicit database: Database) extends VisitDao {
  override def getCampaignVisits(idCampaign: Long): Seq[Visit] = database.withConnection { implicit c =>
    SQL("select * from campagnes_visites where codecampagne = {id} order by datevisite, codeinstallation")
      .on("id" -> idCampaign).as(Visit.parser.*)
  }

  override def deleteVisit(idCampaign: Long, idInstallation: Long): Int = database.withTransaction { implicit c =>
    val params = Seq[NamedParameter]("id" -> idCampaign, "installation" -> idInstallation)
    SQL("delete from campagnes_visites_actions where codecampagne = {id} and codeinstallation = {installation}").on(params: _*).executeUpdate()
    SQL("delete from campagnes_visites where codecampagne = {id} and codeinstallation = {installation}").on(params: _*).executeUpdate()
  }
}
