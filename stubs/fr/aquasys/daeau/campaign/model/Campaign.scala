// Stand-in for the maker's shared library: campaigns and what the campaign jobs answer about them, written from its callers in this project.
package fr.aquasys.daeau.campaign.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil
import org.joda.time.DateTime
import play.api.libs.json._

object CampaignFormats {
  implicit val dateFormat: Format[DateTime] = DateTimeFormatUtil.datetimeFormat
}
import CampaignFormats.dateFormat

/** A campaign (table campagnes); stationType: 1 piezometry, 2 pluviometry, 3 quality, 4 hydrometry, 7 installation. */
case class Campaign(id: Long, stationType: Int, name: String, campaignType: Option[Int], startDate: Option[DateTime],
                    endDate: Option[DateTime], status: Option[Int], contactCode: Option[Int], comment: Option[String],
                    login: Option[String], updateDate: Option[DateTime], nbStations: Int)

object Campaign {
  implicit val format: Format[Campaign] = Jsonx.formatCaseClass[Campaign]
  /** Reads campagnes rows with a nbstations column. */
  val parser: RowParser[Campaign] =
    get[Long]("codecampagne") ~ get[Int]("typestation") ~ get[String]("nom") ~ get[Option[Int]]("typecampagne") ~
      get[Option[DateTime]]("datedebut") ~ get[Option[DateTime]]("datefin") ~ get[Option[Int]]("statut") ~
      get[Option[Int]]("codecontact") ~ get[Option[String]]("commentaire") ~ get[Option[String]]("loginmaj") ~
      get[Option[DateTime]]("datemaj") ~ get[Int]("nbstations") map {
      case id ~ st ~ name ~ ct ~ start ~ end ~ status ~ contact ~ comment ~ login ~ date ~ nb =>
        Campaign(id, st, name, ct, start, end, status, contact, comment, login, date, nb)
    }
}

/** progress: the percentage of the stations done (0 without stations). */
case class CampaignProgress(id: Long, nbStations: Int, nbStationsDone: Int, progress: Double)

object CampaignProgress {
  implicit val format: Format[CampaignProgress] = Jsonx.formatCaseClass[CampaignProgress]
  val parser: RowParser[CampaignProgress] = get[Long]("codecampagne") ~ get[Int]("nb") ~ get[Int]("done") map {
    case id ~ nb ~ done => CampaignProgress(id, nb, done, if (nb == 0) 0 else math.round(done * 10000.0 / nb) / 100.0)
  }
}

/** A station of a campaign with the code and name of the station it points at. */
case class CampaignStation(idCampaign: Long, stationType: Int, idStation: Long, code: Option[String], name: Option[String], visitOrder: Option[Int])

object CampaignStation {
  implicit val format: Format[CampaignStation] = Jsonx.formatCaseClass[CampaignStation]
  val parser: RowParser[CampaignStation] =
    get[Long]("codecampagne") ~ get[Int]("typestation") ~ get[Long]("codestation") ~ get[Option[String]]("code") ~
      get[Option[String]]("nom") ~ get[Option[Int]]("ordrevisite") map {
      case c ~ t ~ s ~ code ~ name ~ order => CampaignStation(c, t, s, code, name, order)
    }
}

/** A visit of an installation during a campaign. */
case class Visit(idCampaign: Long, idInstallation: Long, visitDate: Option[DateTime], comment: Option[String], login: Option[String])

object Visit {
  implicit val format: Format[Visit] = Jsonx.formatCaseClass[Visit]
  val parser: RowParser[Visit] =
    get[Long]("codecampagne") ~ get[Long]("codeinstallation") ~ get[Option[DateTime]]("datevisite") ~
      get[Option[String]]("commentaire") ~ get[Option[String]]("loginmaj") map {
      case c ~ i ~ d ~ comment ~ login => Visit(c, i, d, comment, login)
    }
}

/** An action decided during a visit. */
case class VisitAction(id: Long, idCampaign: Long, idInstallation: Long, comment: Option[String], criticality: Option[Int],
                       deadline: Option[DateTime], done: Option[Boolean])

object VisitAction {
  implicit val format: Format[VisitAction] = Jsonx.formatCaseClass[VisitAction]
  val parser: RowParser[VisitAction] =
    get[Long]("id") ~ get[Long]("codecampagne") ~ get[Long]("codeinstallation") ~ get[Option[String]]("commentaire") ~
      get[Option[Int]]("criticite") ~ get[Option[DateTime]]("echeance") ~ get[Option[Boolean]]("realisee") map {
      case id ~ c ~ i ~ comment ~ crit ~ deadline ~ done => VisitAction(id, c, i, comment, crit, deadline, done)
    }
}

/** A file recorded for a campaign. */
case class CampaignFile(idCampaign: Long, name: String, path: Option[String], updateDate: Option[DateTime])

object CampaignFile {
  implicit val format: Format[CampaignFile] = Jsonx.formatCaseClass[CampaignFile]
  val parser: RowParser[CampaignFile] =
    get[Long]("codecampagne") ~ get[String]("nom") ~ get[Option[String]]("chemin") ~ get[Option[DateTime]]("datemaj") map {
      case c ~ n ~ p ~ d => CampaignFile(c, n, p, d)
    }
}

/** A quality operation of a campaign station and the campaign parameters analysed in it. */
case class OperationFollowUp(idOperation: Long, date: Option[DateTime], analysedParameters: Seq[String])

object OperationFollowUp {
  implicit val format: Format[OperationFollowUp] = Jsonx.formatCaseClass[OperationFollowUp]
}

/** A station of a quality campaign: its operations within the campaign and the parameters none of them analysed. */
case class QualityFollowUp(idStation: Long, operations: Seq[OperationFollowUp], missingParameters: Seq[String])

object QualityFollowUp {
  implicit val format: Format[QualityFollowUp] = Jsonx.formatCaseClass[QualityFollowUp]
}

/** A station of a campaign: how many measures, operations or visits it had within a planning, and the last one's date. */
case class PlanningFollowUp(idStation: Long, nbDone: Int, lastDate: Option[DateTime])

object PlanningFollowUp {
  implicit val format: Format[PlanningFollowUp] = Jsonx.formatCaseClass[PlanningFollowUp]
  val parser: RowParser[PlanningFollowUp] = get[Long]("codestation") ~ get[Int]("nb") ~ get[Option[DateTime]]("lastdate") map {
    case s ~ nb ~ d => PlanningFollowUp(s, nb, d)
  }
}
