// Stand-in for the maker's shared library: the piezometers (table piezometres) and their linked data, written from its callers in this project.
package fr.aquasys.daeau.piezometry.itf

import anorm.SqlParser._
import anorm._
import anorm.JodaParameterMetaData._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.piezometry.domain.{PiezometerLinks, PiezometerWithLinks}
import fr.aquasys.daeau.piezometry.model.{Piezometer, PiezometerLight}
import fr.aquasys.daeau.station.domain.input.GetAllQueryParams
import fr.aquasys.daeau.station.links.accessibilities.StationAccessibilitiesDao
import fr.aquasys.daeau.station.links.altimetrySystem.StationAltimetrySystemDao
import fr.aquasys.daeau.station.links.contributor.StationContributorDao
import fr.aquasys.daeau.station.links.landmark.StationLandmarkDao
import fr.aquasys.daeau.station.links.watermass.StationWatermassDao
import fr.aquasys.daeau.station.model.StationLight
import fr.aquasys.utils.StationTypeUtil.PIEZOMETRY
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormPiezometerDaeau])
trait PiezometerDaeau {
  def find(code: String): Option[Piezometer]
  def find(id: Int): Option[Piezometer]
  def getWithLinks(code: String): Option[PiezometerWithLinks]
  def getWithLinks(id: Int): Option[PiezometerWithLinks]
  /** ids: None for all piezometers. */
  def getAll(ids: Option[Seq[Int]]): Seq[Piezometer]
  def getAllWithLinks(ids: Option[Seq[Int]]): Seq[PiezometerWithLinks]
  def getAllWithParams(params: Option[GetAllQueryParams], ids: Option[Seq[Int]] = None): Seq[Piezometer]
  def getAllLightWithParams(params: Option[GetAllQueryParams], ids: Option[Seq[Int]] = None): Seq[PiezometerLight]
  /** The light list with each piezometer's last measure date. */
  def getPiezometerListSpecific(ids: Option[Seq[Int]] = None): Seq[PiezometerLight]
  /** The piezometers that have coordinates. */
  def getAllWithGeoOutput: Seq[PiezometerLight]
  def getAllWithGeoOutputByIds(ids: Option[Seq[Int]]): Seq[PiezometerLight]
  def getAllCodes(): Seq[String]
  def getByWaterShed(watershed: Double): Seq[Piezometer]
  def getStationsLight(ids: Option[Seq[Int]]): Seq[StationLight]
  /** Answers (rows inserted, new id), None when nothing was inserted. */
  def insert(piezometer: PiezometerWithLinks, login: String): Option[(Int, Int)]
  def update(piezometer: PiezometerWithLinks, login: String): Int
  /** Replaces the lists given; answers the link rows written. */
  def updateLinks(links: PiezometerLinks, login: String): Int
  /** Deletes the piezometer of this id and code, with its links and measures. */
  def delete(id: Int, code: Option[String]): Int
  def updateContact(login: String, id: Int, contactCode: Option[Int]): Int
  def updateLocalisation(login: String, id: Int, x: Double, y: Double, projection: Int): Int
}

class AnormPiezometerDaeau @Inject()(implicit database: Database, altimetrySystemDao: StationAltimetrySystemDao,
                                     landmarkDao: StationLandmarkDao, watermassDao: StationWatermassDao,
                                     contributorDao: StationContributorDao, accessibilitiesDao: StationAccessibilitiesDao)
  extends PiezometerDaeau {
  private val piezo = PIEZOMETRY.name

  /** Rows of `select` (which names piezometres p), restricted to ids when given. */
  private def list[T](select: String, ids: Option[Seq[Int]], parser: RowParser[T], extraWhere: String = "true"): Seq[T] =
    if (ids.exists(_.isEmpty)) Seq() else database.withConnection { implicit c =>
      val idsWhere = if (ids.isDefined) "p.codepiezometre in ({ids})" else "true"
      SQL(s"$select where $idsWhere and $extraWhere order by p.codepiezometre").on("ids" -> ids.getOrElse(Seq(0))).as(parser.*)
    }

  private def one(where: String, value: ParameterValue): Option[Piezometer] = database.withConnection { implicit c =>
    SQL(s"select * from piezometres where $where order by codepiezometre limit 1").on("v" -> value).as(Piezometer.parser.singleOpt)
  }

  override def find(code: String): Option[Piezometer] = one("upper(codebss) = upper({v})", code)
  override def find(id: Int): Option[Piezometer] = one("codepiezometre = {v}", id)

  private def links(id: Int): PiezometerLinks = PiezometerLinks(id,
    Some(altimetrySystemDao.getAltimetrySystems(piezo, id)), Some(landmarkDao.getLandmarks(piezo, id)),
    Some(watermassDao.getWatermasses(piezo, id)), Some(contributorDao.getContributors(piezo, id)),
    Some(accessibilitiesDao.getAccessibilities(PIEZOMETRY, id)))

  private def withLinks(p: Piezometer) = PiezometerWithLinks(p, links(p.id))

  override def getWithLinks(code: String): Option[PiezometerWithLinks] = find(code).map(withLinks)
  override def getWithLinks(id: Int): Option[PiezometerWithLinks] = find(id).map(withLinks)

  override def getAll(ids: Option[Seq[Int]]): Seq[Piezometer] = list("select * from piezometres p", ids, Piezometer.parser)
  override def getAllWithLinks(ids: Option[Seq[Int]]): Seq[PiezometerWithLinks] = getAll(ids).map(withLinks)
  override def getAllWithParams(params: Option[GetAllQueryParams], ids: Option[Seq[Int]]): Seq[Piezometer] = getAll(ids)
  override def getAllLightWithParams(params: Option[GetAllQueryParams], ids: Option[Seq[Int]]): Seq[PiezometerLight] =
    list("select * from piezometres p", ids, PiezometerLight.parser)

  override def getPiezometerListSpecific(ids: Option[Seq[Int]]): Seq[PiezometerLight] =
    list("""select p.*, (select max(c.datemesure) from chroniques_brutes c where c.codepiezometre = p.codepiezometre) lastmeasuredate
            from piezometres p""", ids,
      (PiezometerLight.parser ~ get[Option[DateTime]]("lastmeasuredate")).map { case p ~ d => p.copy(lastMeasureDate = d) })

  override def getAllWithGeoOutput: Seq[PiezometerLight] = getAllWithGeoOutputByIds(None)
  override def getAllWithGeoOutputByIds(ids: Option[Seq[Int]]): Seq[PiezometerLight] =
    list("select * from piezometres p", ids, PiezometerLight.parser, "p.x is not null and p.y is not null")

  override def getAllCodes(): Seq[String] = database.withConnection { implicit c =>
    SQL("select codebss from piezometres where codebss is not null order by codebss").as(str("codebss").*)
  }

  override def getByWaterShed(watershed: Double): Seq[Piezometer] = database.withConnection { implicit c =>
    SQL("select * from piezometres where codebassinversant = {ws} order by codepiezometre").on("ws" -> watershed).as(Piezometer.parser.*)
  }

  override def getStationsLight(ids: Option[Seq[Int]]): Seq[StationLight] =
    getAll(ids).map(p => StationLight(p.id, p.code, p.name, None, p.townCode, p.x, p.y, p.projection))

  private def values(p: PiezometerWithLinks, login: String): Seq[NamedParameter] = Seq[NamedParameter](
    "code" -> p.code, "designation" -> p.designation, "name" -> p.name, "townCode" -> p.townCode,
    "creationDate" -> p.creationDate, "closeDate" -> p.closeDate, "x" -> p.x, "y" -> p.y, "projection" -> p.projection,
    "altitude" -> p.altitude, "nature" -> p.nature, "watershed" -> p.watershed, "contact" -> p.contactCode,
    "comment" -> p.comment, "login" -> login, "now" -> new DateTime())

  private def writeLinks(links: PiezometerLinks): Int =
    links.link_altimetrySystems.map(altimetrySystemDao.setAltimetrySystems(piezo, links.id, _)).getOrElse(0) +
      links.link_landmarks.map(landmarkDao.setLandmarks(piezo, links.id, _)).getOrElse(0) +
      links.link_watermasses.map(watermassDao.setWatermasses(piezo, links.id, _)).getOrElse(0) +
      links.link_contributors.map(contributorDao.setContributors(piezo, links.id, _)).getOrElse(0) +
      links.link_accessibilities.map(accessibilitiesDao.setAccessibilities(PIEZOMETRY, links.id, _)).getOrElse(0)

  /** Ids come from piezometres_ids, above every existing id, so a deleted piezometer's id (and rights) is never reused. */
  override def insert(p: PiezometerWithLinks, login: String): Option[(Int, Int)] = {
    val id = database.withConnection { implicit c =>
      SQL("""insert into piezometres(codepiezometre, codebss, designation, nom, codecommune, datecreation, datefermeture, x, y,
               typeprojection, altitude, codenature, codebassinversant, codecontact, commentaire, usermaj, datemaj)
             values ((select setval('piezometres_ids', greatest(nextval('piezometres_ids'),
               (select coalesce(max(codepiezometre), 0) + 1 from piezometres)))), {code}, {designation}, {name}, {townCode},
               {creationDate}, {closeDate}, {x}, {y}, {projection}, {altitude}, {nature}, {watershed}, {contact}, {comment},
               {login}, {now}) returning codepiezometre""").on(values(p, login): _*).as(int("codepiezometre").singleOpt)
    }
    id.map { newId => writeLinks(p.links(newId)); (1, newId) }
  }

  override def update(p: PiezometerWithLinks, login: String): Int = p.id.map { id =>
    val updated = database.withConnection { implicit c =>
      SQL("""update piezometres set codebss = {code}, designation = {designation}, nom = {name}, codecommune = {townCode},
               datecreation = {creationDate}, datefermeture = {closeDate}, x = {x}, y = {y}, typeprojection = {projection},
               altitude = {altitude}, codenature = {nature}, codebassinversant = {watershed}, codecontact = {contact},
               commentaire = {comment}, usermaj = {login}, datemaj = {now} where codepiezometre = {id}""")
        .on(values(p, login) :+ ("id" -> id: NamedParameter): _*).executeUpdate()
    }
    if (updated > 0) writeLinks(p.links(id))
    updated
  }.getOrElse(0)

  private def touch(id: Int, login: String, set: String, params: NamedParameter*): Int = database.withConnection { implicit c =>
    SQL(s"update piezometres set $set usermaj = {login}, datemaj = {now} where codepiezometre = {id}")
      .on(params ++ Seq[NamedParameter]("id" -> id, "login" -> login, "now" -> new DateTime()): _*).executeUpdate()
  }

  override def updateLinks(links: PiezometerLinks, login: String): Int =
    if (find(links.id).isEmpty) 0 else { touch(links.id, login, ""); writeLinks(links) }

  override def delete(id: Int, code: Option[String]): Int = database.withTransaction { implicit c =>
    Seq("piezometres_systemes_altimetriques", "piezometres_reperes", "lien_piezo_masse_eau", "lien_piezo_aquifere",
      "piezometres_intervenants", "piezometres_accessibilites", "chroniques_brutes").foreach { table =>
      SQL(s"delete from $table where codepiezometre = {id}").on("id" -> id).executeUpdate()
    }
    SQL("delete from piezometres where codepiezometre = {id} and codebss is not distinct from {code}")
      .on("id" -> id, "code" -> code).executeUpdate()
  }

  override def updateContact(login: String, id: Int, contactCode: Option[Int]): Int =
    touch(id, login, "codecontact = {contact},", "contact" -> contactCode)

  override def updateLocalisation(login: String, id: Int, x: Double, y: Double, projection: Int): Int =
    touch(id, login, "x = {x}, y = {y}, typeprojection = {projection},", "x" -> x, "y" -> y, "projection" -> projection)
}
