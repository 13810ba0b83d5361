/*
 * Serves station reference data as JSON strings: each public method takes a JSON message and
 * returns its answer already serialized. Each method checks the message against a Reads value
 * declared just above it and, on success, branches on the station type. It then either calls one
 * of the injected DAOs or builds raw SQL that runs on the injected Database through Anorm. Invalid
 * input returns an error JSON rather than throwing. An empty id list, or a station type the method
 * does not serve, returns the literal "[]".
 */
package controllers

import anorm.{SQL, SqlStringInterpolation}
import dao.{ReferencialDao, StationDao}
import domain.referencial.StationContributorLink
import fr.aquasys.daeau.hydrometry.itf.HydrologicalStationDao
import fr.aquasys.daeau.installation.itf.InstallationDao
import fr.aquasys.daeau.piezometry.itf.PiezometerDaeau
import fr.aquasys.daeau.pluviometry.itf.PluviometerDao
import fr.aquasys.daeau.quality.itf.QualitometerDao
import fr.aquasys.daeau.referentials.contact.ContactDao
import fr.aquasys.daeau.referentials.contact.input.ContactInput
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.StationTypeUtil.{HYDROMETRY, INSTALLATION, PIEZOMETRY, PLUVIOMETRY, QUALITY, StationType}
import fr.aquasys.utils.StringUtil
import javax.inject.Inject
import play.api.db.Database
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsError, JsPath, Json, Reads}

/**
 * All collaborators arrive as implicit constructor parameters, so logUtil, the DAOs and db are
 * also in implicit scope for every call made inside the class.
 */
class ReferencialController @Inject()()(implicit logUtil: LogUtil, contactDao: ContactDao, piezometerDaeau: PiezometerDaeau,
                                        qualitometerDao: QualitometerDao, installationDao: InstallationDao,
                                        hydrologicalStationDao: HydrologicalStationDao, referencialDao: ReferencialDao,
                                        stationDao: StationDao, pluviometerDao: PluviometerDao, db: Database) {

  import fr.aquasys.daeau.referentials.contact.input.ContactInput._

  /**
   * Expects an object with user, id, stationType and contact fields; a missing field or wrong type
   * sends validation down the invalid branch.
   */
  val stationContactReads: Reads[(String, Int, String, ContactInput)] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "id").read[Int] and
      (JsPath \ "stationType").read[String] and
      (JsPath \ "contact").read[ContactInput]
    ).tupled

  /**
   * Creates the contact first, then points the station's contact reference at the new contact
   * code. The two writes are separate calls, so the insert stands even if the station update
   * reports nothing changed.
   */
  def createContactAndUpdateStationContact(message: play.api.libs.json.JsValue,
                                           headers: Map[String, Any],
                                           module: String, user: String): String = {
    message.validate(stationContactReads).fold(
      valid = {
        // This user, taken from the message, shadows the method parameter, so the message's user
        // is passed to updateContact.
        case (user, id, stationType, contact) =>
          // contactDao.create returns both the insert result and the new contact's code, and the
          // code is reused as the station's contact reference.
          val (result, contactCode) = contactDao.create(contact)
          val updateContact = StationType(stationType) match {
              case PIEZOMETRY =>
                piezometerDaeau.updateContact(user, id, Some(contactCode))
              case PLUVIOMETRY =>
                // Pluviometer and qualitometer DAOs take the contact code as a Double, so it is
                // converted here; the other three receive it unchanged.
                pluviometerDao.updateContact(user, id, Some(contactCode.toDouble))
              case QUALITY =>
                qualitometerDao.updateContact(user, id, Some(contactCode.toDouble))
              case HYDROMETRY =>
                hydrologicalStationDao.updateContact(user, id, Some(contactCode))
              case INSTALLATION =>
                installationDao.updateContact(user, id, Some(contactCode))
            }
          // For example, {"update": 1, "insert": 1} when both writes report one row.
          Json.obj("update" -> updateContact, "insert" -> result).toString()
      },
      invalid = error => {
        logUtil.error("Error validate Json to create and update station contact : \n" + JsError.toJson(error).toString())
        Json.obj("error" -> 500).toString
      }
    )
  }

  /**
   * Ignores the message entirely and serializes every station returned by stationDao.getAll.
   */
  def getPublicStation(message: play.api.libs.json.JsValue,
                       headers: Map[String, Any],
                       module: String, user: String): String =
    Json.toJson(stationDao.getAll).toString()

  /**
   * Shared by the watermass and aquifer lookups: a list of station ids plus the station type
   * string.
   */
  val linksRead: Reads[(Seq[Int], String)] = (
    (JsPath \ "ids").read[Seq[Int]] and
      (JsPath \ "stationType").read[String]
    ).tupled

  /**
   * Returns, for each given station id, its linked water bodies as (station code, water body code,
   * label) rows.
   */
  def getWatermassLinksWithNames(message: play.api.libs.json.JsValue,
                                 headers: Map[String, Any],
                                 module: String, user: String): String = {
    message.validate(linksRead).fold(
      valid = {
        case (ids, stationType) =>
          // Checks for an empty id list before any SQL is built, so the IN clause is never
          // produced from an empty list.
          if(ids.isEmpty || StationType(stationType) == PLUVIOMETRY) "[]"
          else {
            // Each station type uses its own link table and its own station code column name.
            val (code, table) = StationType(stationType) match {
              case PIEZOMETRY => ("codepiezometre", "lien_piezo_masse_eau")
              case HYDROMETRY => ("codestation", "lien_hydro_masse_eau")
            }
            // The station code is cast to integer in the result. The left join keeps a link whose
            // water body has no row in masses_eaux, and gives it a null label.
            val req = s"""
                    select $code::integer, l.code_me, masses_eaux.libelle from $table l
                    left join masses_eaux on masses_eaux.code_me = l.code_me
                    where $code in (${StringUtil.inList(ids)})
                """

            val res = db.withConnection { implicit c =>
              // The #$ form splices req verbatim instead of binding it as a parameter, so the id
              // list built by StringUtil.inList becomes literal SQL text.
              SQL"""#$req""".as(domain.referencial.ReferentialLinkName.parser.*)
            }

            Json.toJson(res).toString()
          }
        },
      invalid = error => ErrorUtil.jsonError("Bad input : " + error.toString, 400)(logUtil)
    )
  }

  /**
   * Same contract as the watermass lookup, but returns aquifer names for piezometers and river
   * names for hydrometric stations.
   */
  def getAquiferLinksWithNames(message: play.api.libs.json.JsValue,
                               headers: Map[String, Any],
                               module: String, user: String): String = {
    message.validate(linksRead).fold(
      valid = {
        case (ids, stationType) =>
          if(ids.isEmpty || StationType(stationType) == PLUVIOMETRY) "[]"
          else StationType(stationType) match {
            case PIEZOMETRY =>
              // The aquifer label fills both the second and the third selected column, so each row
              // has three columns like the watermass query.
              val req = s"""
                            select l.codepiezometre::integer, aquiferes.libelle, aquiferes.libelle from lien_piezo_aquifere l
                            left join aquiferes on l.codeaquifere = aquiferes.codeaquifere
                            where codepiezometre in (${StringUtil.inList(ids)})
                        """

              val res = db.withConnection { implicit c =>
                SQL"""#$req""".as(domain.referencial.ReferentialLinkName.parser.*)
              }

              Json.toJson(res).toString()

            case HYDROMETRY =>
              // Hydrometry needs no link table: the river name is read straight from
              // stations_hydro and used for both text columns.
              val req = s"select codestation::integer, nomcourseau, nomcourseau from stations_hydro where codestation in " +
                s"(${StringUtil.inList(ids)})"

              val res = db.withConnection { implicit c =>
                SQL"""#$req""".as(domain.referencial.ReferentialLinkName.parser.*)
              }

              Json.toJson(res).toString()

          }
      },
      invalid = error => ErrorUtil.jsonError("Bad input : " + error.toString, 400)(logUtil)
    )
  }

  /**
   * typeId is compared against the typeid column of the measure table, picking which measure
   * series the statistics cover.
   */
  val statsRead: Reads[(Seq[Int], String, Int)] = (
    (JsPath \ "ids").read[Seq[Int]] and
      (JsPath \ "stationType").read[String] and
      (JsPath \ "typeId").read[Int]
    ).tupled

  /**
   * For each station it returns the date and value of the lowest, highest and latest measure, plus
   * a fill rate of the latest value within the min-max range.
   */
  def getMinMaxLevelStats(message: play.api.libs.json.JsValue,
                          headers: Map[String, Any],
                          module: String, user: String): String = {
    message.validate(statsRead).fold(
      valid = {
        case (ids, stationType, typeId) =>
          // Only piezometry and hydrometry have level measures: any other type is answered an empty list.
          if(ids.isEmpty || !Seq(PIEZOMETRY, HYDROMETRY).contains(StationType(stationType))) "[]"
          else {
            // coalesce takes the first non-null column in the listed order, for piezometry the
            // corrected NGF value first. Only piezometry adds the qualification and status filter
            // to the inner selections.
            val (table, code, values, validOnly) = StationType(stationType) match {
              case PIEZOMETRY =>
                ("chroniques_brutes", "codepiezometre",
                  "valeurngfcorrigee, valeurngf, valeurmesurecorrigee, valeurmesure",
                  " AND qualificationmesure = 1 AND statutmesure IN (2, 3)")
              case HYDROMETRY =>
                ("chroniques_hydro", "codestation", "valeurmesurecorrigee, valeurmesure","")
            }

            // Each derived table finds a per-station extreme (min value, max value or latest
            // date), then selects the rows matching it; max(datemesure) picks the most recent date
            // on ties. Fill rate example: min 10, max 20, last 15 gives (15-10)*100/(20-10) =
            // 50.00. When max equals min the case returns 100 and so never divides by zero.
            val req = s"""
                        select mintable.$code, datemin, minv, datemax, maxv, lastv, case when maxv = minv then 100 else round(((lastv-minv)*100/(maxv-minv))::numeric, 2) end tauxremplissage from (
                                                                  select distinct $code, max(datemesure) datemin, min(coalesce($values)) minv from $table where typeid = $typeId and ($code, coalesce($values)) in (
                                                                      select $code, min(coalesce($values)) minv
                                                                      from $table where typeid = $typeId
                                                                                               and $code in (${StringUtil.inList(ids)}) $validOnly
                                                                      group by $code
                                                                  ) group by $code
                                                              ) mintable
                    left join (
                        select distinct $code, max(datemesure) datemax, min(coalesce($values)) maxv from $table where typeid = $typeId and ($code, coalesce($values)) in (
                            select $code, max(coalesce($values)) maxv
                            from $table where typeid = $typeId
                                                     and $code in (${StringUtil.inList(ids)}) $validOnly
                            group by $code
                        ) group by $code
                    ) maxtable on mintable.$code = maxtable.$code
                    left join (
                        select distinct $code, max(datemesure) datelast, min(coalesce($values)) lastv from $table where typeid = $typeId and ($code, datemesure) in (
                            select $code, max(datemesure) datelast
                            from $table where typeid = $typeId
                                                     and $code in (${StringUtil.inList(ids)}) $validOnly
                            group by $code
                        ) group by $code
                    ) lasttable on mintable.$code = lasttable.$code
                    """

            val res = db.withConnection { implicit c =>
              // Each row is parsed with MinMaxLevelStat.parser, and .* accepts zero or more rows.
              SQL"""#$req""".as(domain.referencial.MinMaxLevelStat.parser.*)
            }

            Json.toJson(res).toString()
          }
      },
      invalid = error => ErrorUtil.jsonError("Bad input : " + error.toString, 400)(logUtil)
    )
  }

  /**
   * contributorType is passed unchanged to whichever DAO query matches the station type.
   */
  val contributorsRead: Reads[(String, Int)] = (
    (JsPath \ "stationType").read[String] and
      (JsPath \ "contributorType").read[Int]
    ).tupled

  def getStationContributors(message: play.api.libs.json.JsValue,
                             headers: Map[String, Any],
                             module: String, user: String): String = {
    message.validate(contributorsRead).fold(
      valid = {
        case (stationType, contributorType) =>
          // Matches the raw lowercase string rather than going through StationType, so values must
          // be spelled exactly as written here.
          val contributors: Seq[StationContributorLink] = stationType match {
            case "piezometry" =>
              referencialDao.getPiezometerContributors(contributorType)
            case "quality" =>
              referencialDao.getQualitometerContributors(contributorType)
            case "hydrometry" =>
              referencialDao.getHydrometerContributors(contributorType)
            case "pluviometry" =>
              referencialDao.getPluviometerContributors(contributorType)
            // Any other station type, including installation, returns an empty JSON array instead
            // of an error.
            case _ =>
              Seq()
          }
          Json.toJson(contributors).toString()
      },
      invalid = error => ErrorUtil.jsonError("Bad input : " + error.toString, 400)(logUtil)
    )
  }
}
