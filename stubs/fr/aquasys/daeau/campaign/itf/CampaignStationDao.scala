// Stand-in for the maker's shared library: the stations of campaigns (table campagnes_stations), written from its callers in this project.
package fr.aquasys.daeau.campaign.itf

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.campaign.domain.input.CampaignStationInput
import fr.aquasys.daeau.campaign.itf.CampaignTables._
import fr.aquasys.daeau.campaign.model.CampaignStation
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormCampaignStationDao])
trait CampaignStationDao {
  def getAllCampaignPiezometer(user: String): Seq[CampaignStation]
  def getAllCampaignPluviometer(user: String): Seq[CampaignStation]
  def getAllCampaignQualitometer(user: String): Seq[CampaignStation]
  def getAllCampaignHydrometer(user: String): Seq[CampaignStation]
  def getAllCampaignInstallation(user: String): Seq[CampaignStation]
  def getCampaignPiezometer(id: Double, user: String): Seq[CampaignStation]
  def getCampaignPluviometer(id: Double, user: String): Seq[CampaignStation]
  def getCampaignQualitometer(id: Double, user: String): Seq[CampaignStation]
  def getCampaignHydrometer(id: Double, user: String): Seq[CampaignStation]
  def getCampaignInstallation(id: Double, user: String): Seq[CampaignStation]
  /** Replaces the stations of an existing campaign; answers the stations written (0 for an unknown campaign). */
  def updateAll(campaignId: Double, stations: Seq[CampaignStationInput], user: String): Int
  def deleteAll(campaignId: Double): Int
  /** The quality operations of the campaign's stations within its dates get the campaign's code; answers their number. */
  def linkOperation(id: Double): Int
}

object AnormCampaignStationDao {
  def replace(campaignId: Long, stations: Seq[CampaignStationInput])(implicit c: Connection): Int = {
    SQL("delete from campagnes_stations where codecampagne = {id}").on("id" -> campaignId).executeUpdate()
    stations.distinctBy(_.stationId.toLong).map { s =>
      SQL("insert into campagnes_stations (codecampagne, codestation, ordrevisite) values ({id}, {station}, {order})")
        .on("id" -> campaignId, "station" -> s.stationId.toLong, "order" -> s.visitOrder).executeUpdate()
    }.sum
  }
}

class AnormCampaignStationDao @Inject()(implicit database: Database) extends CampaignStationDao {

  /** Stations of the campaigns of a type (or of one campaign), with the code and name of their station. */
  private def stations(stationType: Int, id: Option[Double]): Seq[CampaignStation] = database.withConnection { implicit c =>
    val (table, idCol, codeCol) = station(stationType)
    SQL(s"""select cs.codecampagne, c.typestation, cs.codestation, s.$codeCol::text code, s.nom::text nom, cs.ordrevisite
            from campagnes_stations cs join campagnes c on c.codecampagne = cs.codecampagne
            left join $table s on s.$idCol = cs.codestation
            where c.typestation = {type} ${if (id.isDefined) "and cs.codecampagne = {id}" else ""}
            order by cs.codecampagne, cs.ordrevisite nulls last, cs.codestation""")
      .on(Seq[NamedParameter]("type" -> stationType) ++ id.map(i => NamedParameter("id", i.toLong)): _*)
      .as(CampaignStation.parser.*)
  }

  override def getAllCampaignPiezometer(user: String): Seq[CampaignStation] = stations(1, None)
  override def getAllCampaignPluviometer(user: String): Seq[CampaignStation] = stations(2, None)
  override def getAllCampaignQualitometer(user: String): Seq[CampaignStation] = stations(3, None)
  override def getAllCampaignHydrometer(user: String): Seq[CampaignStation] = stations(4, None)
  override def getAllCampaignInstallation(user: String): Seq[CampaignStation] = stations(7, None)
  override def getCampaignPiezometer(id: Double, user: String): Seq[CampaignStation] = stations(1, Some(id))
  override def getCampaignPluviometer(id: Double, user: String): Seq[CampaignStation] = stations(2, Some(id))
  override def getCampaignQualitometer(id: Double, user: String): Seq[CampaignStation] = stations(3, Some(id))
  override def getCampaignHydrometer(id: Double, user: String): Seq[CampaignStation] = stations(4, Some(id))
  override def getCampaignInstallation(id: Double, user: String): Seq[CampaignStation] = stations(7, Some(id))

  override def updateAll(campaignId: Double, stations: Seq[CampaignStationInput], user: String): Int = database.withTransaction { implicit c =>
    val updated = SQL("update campagnes set loginmaj = {user}, datemaj = now() where codecampagne = {id}")
      .on("user" -> user, "id" -> campaignId.toLong).executeUpdate()
    if (updated == 0) 0 else AnormCampaignStationDao.replace(campaignId.toLong, stations)
  }

  override def deleteAll(campaignId: Double): Int = database.withConnection { implicit c =>
    SQL("delete from campagnes_stations where codecampagne = {id}").on("id" -> campaignId.toLong).executeUpdate()
  }

  override def linkOperation(id: Double): Int = database.withConnection { implicit c =>
    SQL(s"""update qualitometres_points_operations m set codecampagne = c.codecampagne
            from campagnes c join campagnes_stations cs on cs.codecampagne = c.codecampagne
            where c.codecampagne = {id} and c.typestation = 3 and m.codequalitometre = cs.codestation
            and ${within("datedebut", "c.datedebut", "c.datefin")}""").on("id" -> id.toLong).executeUpdate()
  }
}
