/*
 * Covers the quality-station routes: station links, qualitometers with their networks, sampling
 * operations, and analyses spread over per-station tables. It also covers analysis thresholds,
 * problems and solutions with their links, saved station lists and stations by watershed. Each
 * test seeds rows through exec and query with named parameters in id ranges 3xxx. It then reads
 * them back through rpc, filtering out rows other tests may have left. Batch routes take INSERT,
 * UPDATE and DELETE entries and report how many they applied, and malformed requests answer an
 * error object with a status code.
 */
import anorm.SqlParser._
import fr.aquasys.rabbitmq.api.constant.StationRouting._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json._
import support.TestApp.{exec, query, rpc}

class QualityTest {
  private def err(code: Int) = Json.obj("error" -> code)
  /**
   * Inserts one qualitometer named Q followed by its id. stationType and watershed are strings,
   * the watershed empty by default.
   */
  private def qualito(id: Int, bss: String, stationType: String = "1", watershed: String = ""): Int =
    exec("insert into qualitometres(codequalitometre, codebss, nom, typestation, codebassinversant) values ({id}, {bss}, {n}, {t}, {w})",
      "id" -> id, "bss" -> bss, "n" -> s"Q$id", "t" -> stationType, "w" -> watershed)
  private def objs(js: JsValue): Seq[JsObject] = js.as[Seq[JsObject]]
  private def ints(js: JsValue, key: String): Seq[Int] = objs(js).map(o => (o \ key).as[Int])

  @Test def qualitometerLinks(): Unit = {
    // Columns are station, its type, the linked station and its type: B3101 links to P1 of type 1
    // and U9 of type 5.
    exec("insert into lien_stations values ('B3101', 3, 'P1', 1), ('B3101', 3, 'U9', 5), ('B3102', 3, 'H2', 4)")
    // The link routes take a bare JSON string as code; an object holding a code answers 400.
    assertEquals(2, objs(rpc(STATION_QUALITOMETER_LINK_READ, JsString("B3101"))).size)
    // The station-link read keeps only the P1 link of type 1 and drops the U9 one of type 5.
    assertEquals(Json.arr(Json.obj("station" -> "B3101", "stationType" -> 3, "stationLinked" -> "P1", "stationLinkedType" -> 1)),
      rpc(STATION_QUALITOMETER_LINK_STATION_READ, JsString("B3101")))
    assertEquals(3, objs(rpc(STATION_QUALITOMETER_LINK_ALL_READ, Json.obj())).count(o => (o \ "station").as[String].startsWith("B310")))
    assertEquals(err(400), rpc(STATION_QUALITOMETER_LINK_READ, Json.obj("code" -> "B3101")))
    // Three stations of types 1, 2 and 4; the ESU read returns only the first two.
    qualito(3101, "B3101X"); qualito(3102, "B3102X", "2"); qualito(3103, "B3103X", "4")
    // 3101 has an open network link and one that ended in 2001.
    exec("insert into lien_qualito_reseaux values (3101, '400000001', '2000-01-01', null), (3101, '7', '2000-01-01', '2001-01-01')")
    // id / 10 == 310 keeps ids 3100 to 3109, the ones seeded here.
    val esu = objs(rpc(STATION_QUALITOMETER_ESU_READ, Json.obj())).filter(o => (o \ "id").as[Int] / 10 == 310)
    // Only the open link is reported as network, as a number; 3102 has no network field at all.
    assertEquals(Set(Json.obj("id" -> 3101, "code" -> "B3101X", "network" -> 400000001), Json.obj("id" -> 3102, "code" -> "B3102X")), esu.toSet)
  }

  @Test def operations(): Unit = {
    // Null dates, qualifications and comments must still read back.
    exec("""insert into qualitometres_points_operations(codequalitometre, codeoperation, datedebut, qualification, commentaires)
            values (3151, 1, '2020-02-03', 1, 'first'), (3151, 2, null, null, null), (3152, 1, null, 2, null)""")
    val all = objs(rpc(STATION_OPERATION_ALL_READ, Json.obj())).filter(o => Seq(3151, 3152).contains((o \ "qualitometer").as[Int]))
    assertEquals(3, all.size)
    assertEquals(Seq(1), all.filter(o => (o \ "comment").asOpt[String].contains("first")).map(o => (o \ "qualification").as[Int]))
    // Reading by ids returns both operations of 3151.
    assertEquals(Seq(1, 2), ints(rpc(STATION_OPERATION_IDS_READ, Json.obj("ids" -> Seq(3151))), "id").sorted)
    // ids given as a string answers 400.
    assertEquals(err(400), rpc(STATION_OPERATION_IDS_READ, Json.obj("ids" -> "3151")))
  }

  @Test def analysisSearch(): Unit = {
    // Analyses sit in one table per station, named from its code: B32/01-X.1 gives
    // analyses_b32_01_x_1, lowercased, with the slash, dash and dot turned into underscores.
    qualito(3201, "B32/01-X.1")
    // The table copies analyses_modele, so it has the columns the service reads.
    exec("create table analyses_b32_01_x_1 (like analyses_modele including all)")
    exec("""insert into qualitometres_points_operations(codequalitometre, codeoperation, datedebut, qualification, codepreleveur)
            values (3201, 7, '2021-05-04', 1, 44), (3201, 8, '2021-06-01', null, null)""")
    // heuredebut carries only a time of day, 10:30, which is added to the sample date.
    exec("""insert into prelevements(codequalitometre, numprelevement, codeoperation, datedebut, heuredebut, codelaboprincipal)
            values (3201, 70, 7, '2021-05-04', '1899-12-30 10:30:00', 12), (3201, 80, 8, '2021-06-01', null, null)""")
    exec("""insert into analyses_b32_01_x_1(numanalyse, numprelevement, codequalitometre, resultat, codeparametre, codequalification, codelabo)
            values (1, 70, 3201, 5.5, '1340', null, null), (2, 70, 3201, 12.1, '1301', '2', 5), (3, 80, 3201, 0.3, '1340', null, null)""")
    // Results of operation 7, sorted by analysis id.
    val one = objs(rpc(STATION_OPERATION_ANALYSIS_ALL_READ, Json.obj("id" -> 7, "code" -> 3201))).sortBy(o => (o \ "id").as[Double])
    // Where an analysis has no lab or qualification, the sample's main lab 12 and the operation's
    // qualification 1 fill in. Analysis 2 keeps its own lab 5 and qualification 2, and both take
    // sampler 44 from the operation.
    assertEquals(Seq(("1340", 12.0, "1", 44.0), ("1301", 5.0, "2", 44.0)), one.map(o => ((o \ "parameter").as[String],
      (o \ "labo").as[Double], (o \ "qualification").as[String], (o \ "sampler").as[Double])))
    // sampleDate includes the 10:30 time, 37800000 ms after the operation date.
    assertEquals(37800000L, (one.head \ "sampleDate").as[Long] - (one.head \ "operationDate").as[Long])
    val group = rpc(STATION_GROUP_OPERATION_ANALYSIS_ALL_READ, Json.obj("ids" -> Seq(7, 8), "code" -> 3201))
    // The group read returns the analyses of both operations.
    assertEquals(Seq(0.3, 5.5, 12.1), objs(group).map(o => (o \ "result").as[Double]).sorted)
    // When neither the analysis nor operation 8 has a qualification, the read gives "4".
    assertEquals("4", (objs(group).find(o => (o \ "operation").as[Double] == 8).get \ "qualification").as[String])
    // An unknown station answers 404 for one operation but an empty array for the group read.
    assertEquals(err(404), rpc(STATION_OPERATION_ANALYSIS_ALL_READ, Json.obj("id" -> 7, "code" -> 3299)))
    assertEquals(Json.arr(), rpc(STATION_GROUP_OPERATION_ANALYSIS_ALL_READ, Json.obj("ids" -> Seq(7), "code" -> 3299)))
    // A code sent as a string, or id in place of ids, answers 400.
    assertEquals(err(400), rpc(STATION_OPERATION_ANALYSIS_ALL_READ, Json.obj("id" -> 7, "code" -> "3201")))
    assertEquals(err(400), rpc(STATION_GROUP_OPERATION_ANALYSIS_ALL_READ, Json.obj("id" -> 7, "code" -> 3201)))
  }

  @Test def analysisThresholds(): Unit = {
    val key = Json.obj("stationType" -> "3", "parameterCode" -> "3401")
    val full = key ++ Json.obj("thresholdType" -> 1, "listType" -> 2)
    // A new threshold inserts one row; the same key again answers 401.
    assertEquals(Json.obj("update" -> 0, "insert" -> 1), rpc(STATION_THRESHOLD_ANALYSIS_CREATE, full))
    assertEquals(err(401), rpc(STATION_THRESHOLD_ANALYSIS_CREATE, full))
    // The read returns the object as created, with stationType kept as the string "3".
    assertEquals(full, rpc(STATION_THRESHOLD_ANALYSIS_READ, key))
    assertEquals(err(404), rpc(STATION_THRESHOLD_ANALYSIS_READ, key + ("parameterCode" -> JsString("3499"))))
    assertEquals(err(400), rpc(STATION_THRESHOLD_ANALYSIS_READ, Json.obj("stationType" -> 3)))
    def change(code: Int, kind: String, threshold: Int) =
      Json.obj("stationType" -> 3, "parameterCode" -> code, "thresholdType" -> threshold, "listType" -> 1, "updateType" -> kind)
    // Two inserts, an update of 3401, a delete of the 3403 just inserted and an unknown kind. The
    // reply counts four, so the unknown kind is skipped and the entries apply in order.
    val batch = Json.arr(change(3402, "INSERT", 4), change(3403, "INSERT", 4), change(3401, "UPDATE", 5), change(3403, "DELETE", 0), change(3401, "OTHER", 9))
    assertEquals(Json.obj("update" -> 4), rpc(STATION_THRESHOLD_ANALYSIS_UPDATE, batch))
    val mine = objs(rpc(STATION_THRESHOLD_ANALYSIS_ALL_READ, Json.obj())).filter(o => (o \ "parameterCode").as[String].startsWith("34"))
    assertEquals(Seq(("3401", 5), ("3402", 4)), mine.map(o => ((o \ "parameterCode").as[String], (o \ "thresholdType").as[Int])).sorted)
    // A single object instead of an array fails with 500.
    assertEquals(err(500), rpc(STATION_THRESHOLD_ANALYSIS_UPDATE, Json.obj("updateType" -> "INSERT")))
    // Deleting reports its row under update; deleting it again answers 404.
    assertEquals(Json.obj("update" -> 1, "insert" -> 0), rpc(STATION_THRESHOLD_ANALYSIS_DELETE, key + ("parameterCode" -> JsString("3402"))))
    assertEquals(err(404), rpc(STATION_THRESHOLD_ANALYSIS_DELETE, key + ("parameterCode" -> JsString("3402"))))
  }

  @Test def problemsAndSolutions(): Unit = {
    def update(problems: Seq[JsObject], solutions: Seq[JsObject], links: Seq[(Int, Int)]) =
      rpc(STATION_PROBLEM_SOLUTION_UPDATE, Json.obj("problemUpdates" -> problems, "solutionUpdates" -> solutions,
        "linkProblemsSolutions" -> links.map { case (p, s) => Json.obj("problem" -> p, "solution" -> s) }))
    // Keeps rows whose label starts with prefix, keyed by label, so labels must be unique among
    // them.
    def ids(key: String, prefix: String): Map[String, JsObject] = objs(rpc(key, Json.obj()))
      .filter(o => (o \ "label").asOpt[String].exists(_.startsWith(prefix))).map(o => (o \ "label").as[String] -> o).toMap
    def ins(label: String) = Json.obj("label" -> label, "active" -> true, "updateType" -> "INSERT")
    // Two problems and one solution inserted count three.
    assertEquals(Json.obj("update" -> 3), update(Seq(ins("BP leak"), ins("BP noise")), Seq(ins("BS seal")), Nil))
    val problems = ids(STATION_PROBLEM_ALL_READ, "BP ")
    val (leak, noise) = ((problems("BP leak") \ "id").as[Int], (problems("BP noise") \ "id").as[Int])
    val seal = (ids(STATION_SOLUTION_ALL_READ, "BS ")("BS seal") \ "id").as[Int]
    // One label update plus one problem–solution link count two.
    assertEquals(Json.obj("update" -> 2), update(Seq(Json.obj("id" -> leak, "label" -> "BP big leak", "updateType" -> "UPDATE")), Nil, Seq(leak -> seal)))
    // The link read is compared as a whole, so it expects no other links in the table.
    assertEquals(Json.arr(Json.obj("problem" -> leak, "solution" -> seal)), rpc(STATION_PROBLEM_SOLUTION_LINKS_ALL_READ, Json.obj()))
    // A DELETE with no id fails the batch with 400, and the INSERT sent before it in the same
    // batch is not kept.
    assertEquals(err(400), update(Seq(ins("BP never"), Json.obj("updateType" -> "DELETE")), Nil, Nil))
    assertFalse(ids(STATION_PROBLEM_ALL_READ, "BP ").contains("BP never"))
    // An event now refers to both leak and seal.
    exec("insert into evt_station_probleme_solution values (3501, 3, 1, {p}, {s})", "p" -> leak, "s" -> seal)
    val delete = (id: Int) => Json.obj("id" -> id, "updateType" -> "DELETE")
    // Two deletes and the link count three. Leak, used by the event, stays with an end date, while
    // noise is removed.
    assertEquals(Json.obj("update" -> 3), update(Seq(delete(leak), delete(noise)), Nil, Seq(leak -> seal)))
    val after = ids(STATION_PROBLEM_ALL_READ, "BP ")
    assertEquals(Set("BP big leak"), after.keySet); assertTrue((after("BP big leak") \ "endDate").isDefined)
  }

  @Test def stationFilters(): Unit = {
    // Creates a saved list and returns its generated codeliste.
    val list = (login: String, module: String, name: String) => query(
      "insert into listes_stations(login, module, nom) values ({l}, {m}, {n}) returning codeliste", scalar[Int].single,
      "l" -> login, "m" -> module, "n" -> name)
    val (l1, l2) = (list("b_user", "QUALITO", "mine"), list("b_user", "PIEZO", "piezos")); list("b_other", "QUALITO", "theirs")
    // 3602 is added before 3601, yet the read returns [3601, 3602].
    exec("insert into listes_stations_elements values ({a}, 3602), ({a}, 3601), ({b}, 5)", "a" -> l1, "b" -> l2)
    // The module filter is a list, so b_other's list and b_user's PIEZO list are excluded.
    assertEquals(Json.arr(Json.obj("id" -> l1, "login" -> "b_user", "module" -> "QUALITO", "name" -> "mine", "stations" -> Seq(3601, 3602))),
      rpc(FILTER_STATION_READ, Json.obj("login" -> "b_user", "module" -> Seq("QUALITO"))))
    // Without module every list of the login comes back, in id order.
    assertEquals(Seq(l1, l2), ints(rpc(FILTER_STATION_READ, Json.obj("login" -> "b_user")), "id"))
    assertEquals(err(400), rpc(FILTER_STATION_READ, Json.obj("module" -> Seq("QUALITO"))))
    // 3601 and 3602 share watershed 3690 with piezometer 3690, while 3603 is in 3691.
    qualito(3601, "B3601X", watershed = "3690"); qualito(3602, "B3602X", watershed = "3690"); qualito(3603, "B3603X", watershed = "3691")
    exec("insert into piezometres(codepiezometre, codebss, nom, codebassinversant) values (3690, 'P3690X', 'P3690', 3690)")
    val stations = rpc(STATION_BY_WATERSHED, Json.obj("id" -> "3690"))
    // Stations of every type in the watershed come back, piezometers first, then quality stations
    // by id.
    assertEquals(Seq(("piezometry", 3690), ("quality", 3601), ("quality", 3602)),
      objs(stations).map(o => ((o \ "stationType").as[String], (o \ "id").as[Int])))
    // The watershed id must be a string; a number answers 400.
    assertEquals(err(400), rpc(STATION_BY_WATERSHED, Json.obj("id" -> 3690)))
  }
}
