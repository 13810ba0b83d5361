/*
 * Exercises the campaign RPC routes end to end through support.TestApp. rpc sends a JSON message
 * on a routing key and returns the decoded reply, and exec runs raw SQL to seed tables. Private
 * helpers build the campaign, station-type and id payloads. Errors come back as objects holding
 * only an error code, which err builds for comparison. Each test uses its own station ids,
 * distinct across tests, and filters shared list replies by them.
 */
import fr.aquasys.rabbitmq.api.constant.CampaignRouting._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json._
import support.TestApp.{exec, rpc}

class CampaignTest {
  private def err(code: Int) = Json.obj("error" -> code)
  /**
   * The base campaign spans January 2024 with status 1. extra is merged with ++, so any key it
   * holds replaces the base value.
   */
  private def campaign(name: String, extra: JsObject = Json.obj()) =
    Json.obj("name" -> name, "startDate" -> "2024-01-01", "endDate" -> "2024-01-31", "status" -> 1) ++ extra
  /**
   * Creates a campaign as user f and reads the new id from the reply. It attaches stations only
   * when some are given and ignores that second reply.
   */
  private def create(stationType: Int, name: String, stations: Int*): Long = {
    val id = (rpc(CAMPAIGN_CREATE, Json.obj("stationType" -> stationType, "campaign" -> campaign(name), "user" -> "f")) \ "id").as[Long]
    if (stations.nonEmpty) rpc(CAMPAIGN_STATION_CREATE, Json.obj("stationType" -> stationType, "id" -> id, "user" -> "f",
      "stations" -> stations.map(s => Json.obj("stationId" -> s))))
    id
  }
  /**
   * Payload for QUALITY_CAMPAIGN_INSERT and QUALITY_CAMPAIGN_UPDATE: the stations, the parameters
   * and one planning over 1 to 15 January.
   */
  private def quality(stations: Seq[Int], params: Seq[String]) = Json.obj("campaign" -> campaign("quality"),
    "stations" -> stations.map(s => Json.obj("stationId" -> s)), "parameters" -> params.map(p => Json.obj("parameterCode" -> p)),
    "plannings" -> Json.arr(Json.obj("startDate" -> "2024-01-01", "endDate" -> "2024-01-15")))
  /**
   * Extra pairs form a second object merged after the base, so a repeated stationType or user
   * would override it.
   */
  private def st(t: Int, more: (String, Json.JsValueWrapper)*) = Json.obj("stationType" -> t, "user" -> "f") ++ Json.obj(more: _*)
  private def idu(id: Long) = Json.obj("id" -> id, "user" -> "f")
  /**
   * Collects a numeric key from each object of an array reply, defaulting to id. An error object
   * is not an array, so this conversion throws and fails the test.
   */
  private def ids(js: JsValue, key: String = "id"): Seq[Long] = js.as[Seq[JsObject]].map(o => (o \ key).as[Long])

  @Test def campaigns(): Unit = {
    val id = create(1, "piezo F")
    assertEquals("piezo F", (rpc(CAMPAIGN_READ, idu(id)) \ "name").as[String])
    // Updating as user g is checked next by reading back both the new name and login g.
    assertEquals(Json.obj("update" -> 1), rpc(CAMPAIGN_UPDATE, Json.obj("id" -> id, "user" -> "g", "campaign" -> campaign("renamed"))))
    val read = rpc(CAMPAIGN_READ, idu(id))
    assertEquals(("renamed", "g"), ((read \ "name").as[String], (read \ "login").as[String]))
    assertTrue(ids(rpc(CAMPAIGN_ALL_READ, st(1))).contains(id))
    // An unknown id gives 404, while a create without a campaign body gives 500.
    assertEquals(err(404), rpc(CAMPAIGN_READ, Json.obj("id" -> 999999, "user" -> "f")))
    assertEquals(err(500), rpc(CAMPAIGN_CREATE, st(1)))

    val q = rpc(QUALITY_CAMPAIGN_INSERT, quality(Seq(6601, 6602), Seq("1340", "1301")))
    val qid = (q \ "id").as[Long]
    // The expected 6 matches one row for the campaign, 2 stations, 2 parameters and 1 planning.
    assertEquals(6, (q \ "insert").as[Int])
    assertEquals(2, (rpc(CAMPAIGN_READ, idu(qid)) \ "nbStations").as[Int])
    // Station 6602 belongs only to this quality campaign. After the update keeps 6601 alone, the
    // same query is empty, so the update replaces the station list instead of adding to it.
    assertEquals(Seq(qid), ids(rpc(CAMPAIGN_BY_STATION_ALL_READ, st(3, "id" -> 6602))))
    // The expected 3 matches the campaign, 1 station and 1 planning, with no parameters.
    assertEquals(Json.obj("update" -> 3), rpc(QUALITY_CAMPAIGN_UPDATE, quality(Seq(6601), Nil) ++ Json.obj("id" -> qid)))
    assertEquals(Nil, ids(rpc(CAMPAIGN_BY_STATION_ALL_READ, st(3, "id" -> 6602))))
    // Without an id the quality update replies 500.
    assertEquals(err(500), rpc(QUALITY_CAMPAIGN_UPDATE, quality(Nil, Nil)))
    assertEquals(Json.obj("delete" -> 1), rpc(CAMPAIGN_DELETE, Json.obj("id" -> qid)))
    assertEquals(err(404), rpc(CAMPAIGN_READ, idu(qid)))
  }

  @Test def progress(): Unit = {
    exec("insert into piezometres(codepiezometre, codebss, nom) values (6611, 'F6611', 'P1'), (6612, 'F6612', 'P2')")
    // The campaign ends on 2024-01-31. 6611 is measured that day at 18:00 and 6612 only at
    // midnight the next day, so only 6611 counts as done: 1 of 2 gives 50.0.
    exec("""insert into chroniques_brutes(codepiezometre, datemesure, valeurmesure) values (6611, '2024-01-31 18:00', 1),
            (6612, '2024-02-01 00:00', 1)""")
    val id = create(1, "progress", 6611, 6612)
    val one = rpc(CAMPAIGN_PROGRESS_READ, Json.obj("stationType" -> 1, "id" -> id))
    assertEquals(Json.obj("id" -> id, "nbStations" -> 2, "nbStationsDone" -> 1, "progress" -> 50.0), one)
    assertTrue(rpc(CAMPAIGN_PROGRESS_ALL_READ, st(1)).as[Seq[JsObject]].contains(one))
    // Type 7 progress counts visits: 1 visit for 3 installations gives 33.33, so the percentage is
    // rounded to two decimals.
    val inst = create(7, "inst", 6613, 6614, 6615)
    exec(s"insert into campagnes_visites(codecampagne, codeinstallation, datevisite) values ($inst, 6613, '2024-01-10')")
    assertEquals(33.33, (rpc(CAMPAIGN_PROGRESS_READ, Json.obj("stationType" -> 7, "id" -> inst)) \ "progress").as[Double])
    // The other types are only checked to parse as arrays, since an error reply would fail the
    // conversion.
    Seq(2, 3, 4, 7).foreach(t => rpc(CAMPAIGN_PROGRESS_ALL_READ, st(t)).as[Seq[JsObject]])
    // Without stationType the progress route replies 500.
    assertEquals(err(500), rpc(CAMPAIGN_PROGRESS_READ, Json.obj("id" -> id)))
  }

  @Test def stationsAndOperations(): Unit = {
    exec("insert into qualitometres(codequalitometre, codebss, nom) values (6621, 'F6621', 'Q1'), (6622, 'F6622', 'Q2')")
    // Two operations fall inside January (6621 on the 5th, 6622 on the 20th) and one falls in
    // December, matching the 2 rows that linking and unlinking each report.
    exec("""insert into qualitometres_points_operations(codequalitometre, codeoperation, datedebut) values
            (6621, 1, '2024-01-05'), (6621, 2, '2023-12-01'), (6622, 1, '2024-01-20')""")
    val id = create(3, "stations", 6621, 6622)
    val stations = rpc(CAMPAIGN_STATION_READ, st(3, "id" -> id)).as[Seq[JsObject]]
    // Stations come back ordered by code.
    assertEquals(Seq("F6621", "F6622"), stations.map(s => (s \ "code").as[String]))
    assertTrue(ids(rpc(CAMPAIGN_STATION_ALL_READ, st(3)), "idStation").contains(6622))
    Seq(1, 2, 4, 7).foreach(t => rpc(CAMPAIGN_STATION_ALL_READ, st(t)).as[Seq[JsObject]])
    assertEquals(Json.obj("update" -> 2), rpc(CAMPAIGN_LINK_OPERATION, Json.obj("id" -> id)))
    assertEquals(Json.obj("update" -> 2), rpc(CAMPAIGN_UNLINK_OPERATION, Json.obj("id" -> id)))
    // Attaching to a campaign id that does not exist inserts nothing and still echoes the id, with
    // no error.
    assertEquals(Json.obj("insert" -> 0, "id" -> 999999), rpc(CAMPAIGN_STATION_CREATE,
      Json.obj("stationType" -> 3, "id" -> 999999, "user" -> "f", "stations" -> Json.arr(Json.obj("stationId" -> 6621)))))
    // The delete replies with a bare number, not an object.
    assertEquals(JsNumber(2), rpc(CAMPAIGN_STATION_DELETE, Json.obj("id" -> id)))
    assertEquals(Json.arr(), rpc(CAMPAIGN_STATION_READ, st(3, "id" -> id)))
    assertEquals(err(500), rpc(CAMPAIGN_STATION_CREATE, Json.obj("id" -> id)))
  }

  @Test def parametersAndPlannings(): Unit = {
    val id = create(3, "params")
    val params = Json.arr(Json.obj("parameterCode" -> "1340", "unitCode" -> "162"), Json.obj("parameterCode" -> "1301"))
    assertEquals(Json.obj("insert" -> 2), rpc(CAMPAIGN_PARAMETER_CREATE, Json.obj("id" -> id, "parameters" -> params)))
    // Parameters are read back ordered by code, not by insertion order.
    assertEquals(Seq("1301", "1340"), rpc(CAMPAIGN_PARAMETER_READ, Json.obj("id" -> id)).as[Seq[JsObject]].map(p => (p \ "parameterCode").as[String]))
    assertEquals(err(400), rpc(CAMPAIGN_PARAMETER_CREATE, Json.obj("id" -> id)))
    val plan = Json.obj("startDate" -> "2024-03-01", "endDate" -> "2024-03-10")
    // Two identical plannings are both inserted, with no deduplication.
    assertEquals(Json.obj("insert" -> 2), rpc(CAMPAIGN_PLANNING_CREATE, Json.obj("id" -> id, "plannings" -> Json.arr(plan, plan))))
    val first = rpc(CAMPAIGN_PLANNING_READ, Json.obj("id" -> id)).as[Seq[JsObject]].head
    // Resending only the first planning, with its id and a comment, leaves just that one when read
    // back, so planning create replaces the campaign's whole set.
    assertEquals(Json.obj("insert" -> 1), rpc(CAMPAIGN_PLANNING_CREATE, Json.obj("id" -> id, "plannings" -> Json.arr(first ++ Json.obj("comment" -> "kept")))))
    assertEquals(Seq(first ++ Json.obj("comment" -> "kept")), rpc(CAMPAIGN_PLANNING_READ, Json.obj("id" -> id)).as[Seq[JsObject]])
    // Without an id the planning read replies 400.
    assertEquals(err(400), rpc(CAMPAIGN_PLANNING_READ, Json.obj()))
  }

  @Test def visitsAndActions(): Unit = {
    val id = create(7, "visits", 6631, 6632)
    exec(s"""insert into campagnes_visites(codecampagne, codeinstallation, datevisite, commentaire) values
             ($id, 6631, '2024-01-10', 'ok'), ($id, 6632, '2024-01-12', 'ko')""")
    exec(s"insert into campagnes_visites_actions(codecampagne, codeinstallation, commentaire, criticite) values ($id, 6632, 'fix', 2)")
    // Visits come back ordered by installation.
    assertEquals(Seq(6631L, 6632L), ids(rpc(CAMPAIGN_VISIT_ALL_READ, Json.obj("idCampaign" -> id)), "idInstallation"))
    val filtered = Json.obj("user" -> "f", "queryParams" -> Json.obj("states" -> Json.arr(1), "startDate" -> "2024-01-20"))
    // The January campaign matches states [1] with startDate 2024-01-20, but not states [2].
    assertTrue(ids(rpc(CAMPAIGN_INSTALLATION_ALL_READ, filtered)).contains(id))
    assertFalse(ids(rpc(CAMPAIGN_INSTALLATION_ALL_READ, filtered ++ Json.obj("queryParams" -> Json.obj("states" -> Json.arr(2))))).contains(id))
    // The action list may include other campaigns' actions, so it is narrowed to this campaign
    // before comparing comments.
    assertEquals(Seq("fix"), rpc(CAMPAIGN_VISIT_ACTION_ALL_READ, filtered).as[Seq[JsObject]].filter(a => (a \ "idCampaign").as[Long] == id).map(a => (a \ "comment").as[String]))
    assertEquals(Json.obj("delete" -> 1), rpc(CAMPAIGN_VISIT_DELETE, Json.obj("idInstallation" -> 6632, "idCampaign" -> id)))
    assertEquals(Seq(6631L), ids(rpc(CAMPAIGN_VISIT_ALL_READ, Json.obj("idCampaign" -> id)), "idInstallation"))
    // Without idInstallation the visit delete replies 500.
    assertEquals(err(500), rpc(CAMPAIGN_VISIT_DELETE, Json.obj("idCampaign" -> id)))
  }

  @Test def followUpsAndFiles(): Unit = {
    // Station code F66/41 contains a slash, and its analyses table is named analyses_F66_41, so
    // the follow-up must turn '/' into '_' when naming the table.
    exec("insert into qualitometres(codequalitometre, codebss, nom) values (6641, 'F66/41', 'Q1'), (6642, 'F6642', 'Q2')")
    exec("""insert into qualitometres_points_operations(codequalitometre, codeoperation, datedebut) values
            (6641, 1, '2024-01-05'), (6641, 2, '2024-01-25'), (6642, 1, '2023-01-05')""")
    exec("insert into prelevements(codequalitometre, numprelevement, codeoperation, datedebut) values (6641, 1, 1, '2024-01-05')")
    exec("create table analyses_F66_41 (codequalitometre integer, numprelevement integer, codeparametre varchar(10))")
    // Parameter 9999 is analysed but is not in the campaign's list.
    exec("insert into analyses_F66_41 values (6641, 1, '1340'), (6641, 1, '9999')")
    val id = (rpc(QUALITY_CAMPAIGN_INSERT, quality(Seq(6641, 6642), Seq("1340", "1301"))) \ "id").as[Long]
    val follow = rpc(CAMPAIGN_QUALITY_FOLLOW_UP_READ, Json.obj("id" -> id)).as[Seq[JsObject]]
    assertEquals(Seq(6641L, 6642L), follow.map(f => (f \ "idStation").as[Long]))
    // The first operation's sample analysed 1340 and 9999, but only 1340 is reported because 9999
    // is not a campaign parameter. The second operation has no sample, so its list is empty.
    assertEquals(Seq(Seq("1340"), Nil), (follow.head \ "operations").as[Seq[JsObject]].map(o => (o \ "analysedParameters").as[Seq[String]]))
    // 6641 still lacks 1301. 6642's only operation is from 2023, outside the campaign, so it lacks
    // both parameters.
    assertEquals((Seq("1301"), Seq("1301", "1340")), ((follow.head \ "missingParameters").as[Seq[String]], (follow(1) \ "missingParameters").as[Seq[String]]))
    val plan = (rpc(CAMPAIGN_PLANNING_READ, Json.obj("id" -> id)) \ 0 \ "id").as[Long]
    val planned = rpc(CAMPAIGN_PLANNING_FOLLOW_UP_READ, Json.obj("campaignId" -> id, "planningId" -> plan)).as[Seq[JsObject]]
    // The planning covers 1 to 15 January. 6641 has the operation of the 5th, so it counts 1,
    // while its operation of the 25th is outside. 6642 counts 0.
    assertEquals(Seq(1, 0), planned.map(p => (p \ "nbDone").as[Int]))
    // Without planningId the route replies 500.
    assertEquals(err(500), rpc(CAMPAIGN_PLANNING_FOLLOW_UP_READ, Json.obj("campaignId" -> id)))

    exec(s"insert into campagnes_fichiers(codecampagne, nom, chemin, datemaj) values ($id, 'edilabo.xml', '/f/edilabo.xml', '2024-01-02')")
    assertEquals(Seq("edilabo.xml"), rpc(CAMPAIGN_FILE_ALL_READ, Json.obj("id" -> id)).as[Seq[JsObject]].map(f => (f \ "name").as[String]))
  }
}
