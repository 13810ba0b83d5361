/*
 * Covers the piezometer routes: reading one station by code or id, and lists filtered by user
 * rights. It also covers create, update and delete with their links, linked data such as landmarks
 * and accessibilities, contact and location updates, and lookups by watershed and water mass.
 * Stations are seeded with raw SQL in id ranges 5xxx, and rights rows grant a login access to
 * stations in module DM. The lists are expected to return only the stations those rows allow.
 * Errors come back as an object holding a status code such as 400, 404 or 500, built here by err.
 */
import anorm.SqlParser._
import fr.aquasys.rabbitmq.api.constant.StationRouting._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json._
import support.TestApp
import support.TestApp.{exec, query, rpc}

class PiezometerTest {
  /**
   * cols and values are pasted after the three fixed columns, so each must start with a comma, as
   * in ", datecreation" and ", '2020-01-01'".
   */
  private def piezo(id: Int, code: String, cols: String = "", values: String = ""): Int =
    exec(s"insert into piezometres(codepiezometre, codebss, nom$cols) values ($id, '$code', 'P$id'$values)")
  /**
   * Each station gets one rights row; the station value "ALL" grants every piezometer, as
   * listsWithRights shows.
   */
  private def rights(login: String, stations: String*): Unit = stations.foreach(s =>
    exec("insert into droits_stations_utilisateurs values ({l}, 'piezometry', 'DM', {s})", "l" -> login, "s" -> s))
  private def ids(js: JsValue): Seq[Int] = js.as[Seq[JsObject]].map(p => (p \ "id").as[Int])
  private def err(code: Int) = Json.obj("error" -> code)
  /**
   * Parses every row with the given row parser.
   */
  private def col[T](sql: String, p: anorm.RowParser[T]): Seq[T] = query(sql, p.*)

  @Test def readOne(): Unit = {
    piezo(5101, "D5101X", ", datecreation", ", '2020-01-01'"); piezo(5102, "D5102X")
    // 5101 is created in 2020 and gets a measure in 2019, one three days in the future and one
    // with no value; 5102 gets one ordinary measure.
    exec("""insert into chroniques_brutes(codepiezometre, datemesure, valeurmesure) values (5101, '2019-06-01', 3.2),
            (5101, now() + interval '3 days', 4.1), (5101, '2021-01-01', null), (5102, '2021-01-01', 2)""")
    // The code lookup ignores case: "d5101x" finds D5101X.
    assertEquals(5101, (rpc(STATION_PIEZOMETER_READ, Json.obj("code" -> "d5101x")) \ "id").as[Int])
    assertEquals(err(404), rpc(STATION_PIEZOMETER_READ, Json.obj("code" -> "nope")))
    val checked = rpc(STATION_PIEZOMETER_ID_READ, Json.obj("user" -> "admin", "id" -> 5101, "platform" -> "web"))
    // Reading 5101 by id reports three control errors, while 5102 reports an empty list.
    assertEquals(3, (checked \ "controlErrors").as[Seq[String]].size)
    assertEquals(Json.arr(), (rpc(STATION_PIEZOMETER_ID_READ, Json.obj("user" -> "admin", "id" -> 5102, "platform" -> "web")) \ "controlErrors").get)
    // An unknown id answers 404 rather than a station with no errors.
    assertEquals(err(404), rpc(STATION_PIEZOMETER_ID_READ, Json.obj("user" -> "admin", "id" -> 5199, "platform" -> "web")))
  }

  @Test def listsWithRights(): Unit = {
    // Only 5201 has coordinates and a measure.
    piezo(5201, "D5201X", ", x, y, typeprojection", ", 1.5, 2.5, 4"); piezo(5202, "D5202X")
    exec("insert into chroniques_brutes(codepiezometre, datemesure, valeurmesure) values (5201, '2022-03-04', 1)")
    // d_all has the ALL row, d_some has only 5201, and d_none has no rows at all.
    rights("d_all", "ALL"); rights("d_some", "5201")
    val all = Json.obj("user" -> "d_all", "module" -> "DM")
    val some = Json.obj("user" -> "d_some", "module" -> "DM")
    val none = Json.obj("user" -> "d_none", "module" -> "DM")
    val light = Json.obj("queryParams" -> Json.obj("lightMode" -> true))
    // With ALL every piezometer is listed, so the check only asks that both seeded stations are
    // present.
    assertTrue(Seq(5201, 5202).forall(ids(rpc(STATION_PIEZOMETER_ALL_READ, all)).contains))
    assertEquals(Seq(5201), ids(rpc(STATION_PIEZOMETER_ALL_READ, some ++ light)))
    // A login without rights gets an empty array, not an error.
    assertEquals(Json.arr(), rpc(STATION_PIEZOMETER_ALL_READ, none ++ light))
    val specific = rpc(STATION_PIEZOMETER_LIST_SPECIFIC_READ, some)
    // The specific list carries each station's last measure date.
    assertEquals(Seq(5201), ids(specific)); assertTrue((specific \ 0 \ "lastMeasureDate").isDefined)
    assertEquals(Json.arr(), rpc(STATION_PIEZOMETER_LIST_SPECIFIC_READ, none))
    val byIds = Json.obj("piezometerIds" -> Seq(5201, 5202), "withLinks" -> true)
    val linked = rpc(STATION_PIEZOMETER_BY_IDS_READ, some ++ byIds)
    // withLinks adds the link arrays, empty here since 5201 has no landmarks.
    assertEquals(Seq(5201), ids(linked)); assertEquals(Json.arr(), (linked \ 0 \ "link_landmarks").get)
    assertEquals(Seq(5201, 5202), ids(rpc(STATION_PIEZOMETER_BY_IDS_READ, all ++ byIds)))
    assertEquals(Json.arr(), rpc(STATION_PIEZOMETER_BY_IDS_READ, none ++ byIds))
    // The geographic output leaves out 5202, which has no coordinates, even for a user with every
    // right.
    val geo = ids(rpc(STATION_PIEZOMETER_GEO_OUTPUT, all))
    assertTrue(geo.contains(5201) && !geo.contains(5202))
    assertEquals(Seq(5201), ids(rpc(STATION_PIEZOMETER_GEO_OUTPUT, some)))
    assertTrue(Seq("D5201X", "D5202X").forall(rpc(STATION_PIEZOMETER_CODES_ALL_READ, Json.obj()).as[Seq[String]].contains))
  }

  @Test def createUpdateDelete(): Unit = {
    rights("d_creator", "1")
    val input = Json.obj("code" -> "D5301X", "name" -> "First", "updateLogin" -> "d_creator",
      "link_watermasses" -> Json.arr(Json.obj("code" -> "FRDG5301")))
    // The user argument names who sends the message, here the login holding the rights row.
    val created = rpc(STATION_PIEZOMETER_CREATE, input, user = "d_creator")
    // The reply holds the new id and the count of inserted rows.
    val id = (created \ "id").as[Int]
    assertEquals(1, (created \ "insert").as[Int])
    val id2 = (rpc(STATION_PIEZOMETER_CREATE, input ++ Json.obj("code" -> "D5302X"), user = "d_creator") \ "id").as[Int]
    // Each creation gives the creator a rights row on the new id, added to the earlier row "1".
    assertEquals(Set("1", s"$id", s"$id2"), col("select station from droits_stations_utilisateurs where login = 'd_creator'", str("station")).toSet)
    assertEquals(Seq("FRDG5301"), col(s"select code_me from lien_piezo_masse_eau where codepiezometre = $id", str("code_me")))
    // The code check ignores case, so "d5301x" collides with D5301X and fails with 500.
    assertEquals(err(500), rpc(STATION_PIEZOMETER_CREATE, input ++ Json.obj("code" -> "d5301x")))
    // Without updateLogin the create answers 400.
    assertEquals(err(400), rpc(STATION_PIEZOMETER_CREATE, input - "updateLogin" ++ Json.obj("code" -> "D5303X")))

    assertEquals(1, (rpc(STATION_PIEZOMETER_UPDATE, input ++ Json.obj("id" -> id, "name" -> "Renamed")) \ "update").as[Int])
    assertEquals(Seq("Renamed"), col(s"select nom from piezometres where codepiezometre = $id", str("nom")))
    // Replaces the second station's links: one landmark of height 0.5, and an empty water-mass
    // list that removes the link it got from input at creation.
    val links = Json.obj("id" -> id2, "link_landmarks" -> Json.arr(Json.obj("height" -> 0.5)), "link_watermasses" -> Json.arr())
    assertEquals(1, (rpc(STATION_PIEZOMETER_LINKS_UPDATE, Json.obj("user" -> "u", "links" -> links)) \ "update").as[Int])
    assertEquals(Seq(0.5), col(s"select hauteur from piezometres_reperes where codepiezometre = $id2", double("hauteur")))
    assertEquals(Nil, col(s"select code_me from lien_piezo_masse_eau where codepiezometre = $id2", str("code_me")))

    // D5301X exists but has no measures, so the data delete removes 0 rows; an unknown code fails
    // with 500.
    assertEquals(0, (rpc(STATION_PIEZOMETER_DATA_DELETE, Json.obj("code" -> "D5301X")) \ "delete").as[Int])
    assertEquals(err(500), rpc(STATION_PIEZOMETER_DATA_DELETE, Json.obj("code" -> "D5399X")))
    // Deleting a station also removes its landmarks, checked by the union query; a second delete
    // fails with 500.
    assertEquals(1, (rpc(STATION_PIEZOMETER_DELETE, Json.obj("id" -> id2)) \ "delete").as[Int])
    assertEquals(Nil, col(s"select codepiezometre from piezometres_reperes where codepiezometre = $id2 union select codepiezometre from piezometres where codepiezometre = $id2", int(1)))
    assertEquals(err(500), rpc(STATION_PIEZOMETER_DELETE, Json.obj("id" -> id2)))
    // A new station gets an id above the deleted one, so deleted ids are not handed out again.
    assertTrue((rpc(STATION_PIEZOMETER_CREATE, input ++ Json.obj("code" -> "D5304X")) \ "id").as[Int] > id2)
  }

  @Test def linkedData(): Unit = {
    piezo(5401, "D5401X")
    // Rows are keyed by station id, while the reads below take a code in any case.
    exec("insert into piezometres_systemes_altimetriques(codepiezometre, numero, altitude) values (5401, 1, 120.5)")
    exec("insert into piezometres_reperes(codepiezometre, numero, hauteur) values (5401, 1, 0.7)")
    // 5402 is not a seeded station; its contributor 78 must not show up for a user with rights on
    // 5401 only.
    exec("insert into piezometres_intervenants(codepiezometre, numero, codeintervenant) values (5401, 1, 77), (5402, 1, 78)")
    assertEquals(120.5, (rpc(STATION_PIEZOMETER_ALTIMETRYSYSTEM_READ, Json.obj("code" -> "d5401x")) \ 0 \ "altitude").as[Double])
    assertEquals(0.7, (rpc(STATION_PIEZOMETER_LANDMARK_READ, Json.obj("code" -> "D5401X")) \ 0 \ "height").as[Double])
    assertEquals(err(404), rpc(STATION_PIEZOMETER_ALTIMETRYSYSTEM_READ, Json.obj("code" -> "D5499X")))
    val acc = Json.obj("idPiezo" -> 5401, "accessibilities" -> Json.arr(Json.obj("description" -> "gate"), Json.obj("description" -> "key")))
    // Creating adds one row per accessibility and returns the count.
    assertEquals(2, (rpc(STATION_PIEZOMETER_ACCESSIBILITIES_CREATE, acc) \ "insert").as[Int])
    // Update replaces the station's list: two descriptions become one, "path".
    assertEquals(1, (rpc(STATION_PIEZOMETER_ACCESSIBILITIES_UPDATE, acc ++ Json.obj("accessibilities" -> Json.arr(Json.obj("description" -> "path")))) \ "update").as[Int])
    // The all-read takes JsNull and covers every station; idStation is read as a double.
    val all = rpc(STATION_PIEZOMETER_ACCESSIBILITIES_ALL_READ, JsNull).as[Seq[JsObject]].filter(a => (a \ "idStation").as[Double] == 5401)
    assertEquals(Seq("path"), all.map(a => (a \ "description").as[String]))
    // An unknown station answers 404 for both update and create.
    assertEquals(err(404), rpc(STATION_PIEZOMETER_ACCESSIBILITIES_UPDATE, acc ++ Json.obj("idPiezo" -> 5499)))
    assertEquals(err(404), rpc(STATION_PIEZOMETER_ACCESSIBILITIES_CREATE, acc ++ Json.obj("idPiezo" -> 5499)))
    rights("d_contrib", "5401")
    val contributors = rpc(STATION_PIEZOMETER_CONTRIBUTOR_LINK_ALL_READ, Json.obj("user" -> "d_contrib", "module" -> "DM"))
    assertEquals(Seq(77), contributors.as[Seq[JsObject]].map(c => (c \ "idContributor").as[Int]))
    assertEquals(Json.arr(), rpc(STATION_PIEZOMETER_CONTRIBUTOR_LINK_ALL_READ, Json.obj("user" -> "d_none", "module" -> "DM")))
    val links = Json.obj("contributorLinks" -> Json.arr(Json.obj("idStation" -> 5401, "idContributor" -> 79)))
    val zeros = Json.obj("update" -> 0, "insert" -> 0, "delete" -> 0)
    // For a contributor not yet linked, both update and create answer all-zero counts.
    assertEquals(zeros, rpc(STATION_PIEZOMETER_CONTRIBUTOR_UPDATE, links))
    assertEquals(zeros, rpc(STATION_PIEZOMETER_CONTRIBUTOR_CREATE, links))
    // A body without contributorLinks fails with 500.
    assertEquals(err(500), rpc(STATION_PIEZOMETER_CONTRIBUTOR_CREATE, Json.obj()))
  }

  @Test def contactAndLocalisation(): Unit = {
    piezo(5501, "D5501X")
    // The contact update changes the existing row and reports update 1, insert 0.
    assertEquals(Json.obj("update" -> 1, "insert" -> 0), rpc(STATION_PIEZOMETER_CONTACT_UPDATE, Json.obj("login" -> "u5", "id" -> 5501, "contactCode" -> 12)))
    val loc = Json.obj("login" -> "u6", "id" -> 5501, "x" -> 3.5, "y" -> 44.25, "projection" -> 16)
    assertEquals(Json.obj("update" -> 1, "insert" -> 0), rpc(STATION_PIEZOMETER_LOCALISATION_UPDATE, loc))
    // usermaj holds the login of the last update, u6, not u5.
    assertEquals(Seq((12, 3.5, 44.25, 16, "u6")), col("select * from piezometres where codepiezometre = 5501",
      (int("codecontact") ~ double("x") ~ double("y") ~ int("typeprojection") ~ str("usermaj")).map(anorm.SqlParser.flatten)))
    // A location without x answers 400.
    assertEquals(err(400), rpc(STATION_PIEZOMETER_LOCALISATION_UPDATE, loc - "x"))
    // An unknown id updates nothing but still answers with a count, not 404.
    assertEquals(0, (rpc(STATION_PIEZOMETER_CONTACT_UPDATE, Json.obj("login" -> "u5", "id" -> 5599)) \ "update").as[Int])
  }

  @Test def byWatershedAndWatermass(): Unit = {
    piezo(5601, "D5601X", ", codebassinversant", ", 56"); piezo(5602, "D5602X")
    exec("insert into lien_piezo_masse_eau values (5602, 'FRDG5602')")
    // The watershed is given as a number and matched on codebassinversant; each result carries its
    // stationType.
    val ws = rpc(STATION_PIEZOMETER_WATERSHED_READ, Json.obj("watershed" -> 56))
    assertEquals(Seq(5601), ids(ws)); assertEquals("piezometry", (ws \ 0 \ "stationType").as[String])
    assertEquals(Seq(5602), ids(rpc(STATION_PIEZOMETER_BY_WATERMASS_READ, Json.obj("code" -> "FRDG5602"))))
    // Without a code the watermass read answers 400.
    assertEquals(err(400), rpc(STATION_PIEZOMETER_BY_WATERMASS_READ, Json.obj()))
  }
}
