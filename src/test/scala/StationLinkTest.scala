/*
 * Checks, through the broker, the station link routes and their neighbours: links filtered by the
 * caller's rights, link creation and deletion counters, contributor and accessibility links,
 * events of linked stations, sampling point use, contact creation, public stations, water mass and
 * aquifer names, level statistics and contributors by type. Each test seeds rows with exec, calls
 * rpc, passing user and module where rights matter, and compares the JSON reply. Malformed
 * messages are expected back as a 400 or 500 error object, not as an exception. Each test uses its
 * own station ids, because the database is shared by the whole run.
 */
import anorm.SqlParser._
import fr.aquasys.rabbitmq.api.constant.StationRouting._
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json._
import support.TestApp.{exec, query, rpc}

class StationLinkTest {
  /**
   * Each (type name, station) pair grants the login a right in module EM, the module the
   * rights-filtered calls below pass to rpc; the station is an id or ALL.
   */
  private def rights(login: String, rows: (String, String)*): Unit = rows.foreach { case (t, s) =>
    exec("insert into droits_stations_utilisateurs values ({l}, {t}, 'EM', {s})", "l" -> login, "t" -> t, "s" -> s) }
  /**
   * One lien_stations row: the station id as text, its type, the linked station id as text, then
   * the linked type.
   */
  private def link(id: Int, t: Int, to: Int, lt: Int) = exec(s"insert into lien_stations values ('$id', $t, '$to', $lt)")
  /**
   * Sorted so that the comparisons do not depend on the order of the reply.
   */
  private def linked(js: JsValue) = js.as[Seq[JsObject]].map(l => (l \ "stationLinkedId").as[Long]).sorted
  @Test def readLinksWithRights(): Unit = {
    // Only 6602 gets a piezometer row; it supplies the code P6602 that the e_some reply must carry
    // as stationLinkedCode.
    exec("insert into piezometres(codepiezometre, codebss) values (6602, 'P6602')")
    // 6601 (type 3) links to 6602 (type 1) and 6603 (type 4), and 6603 links on to 6604 (type 2),
    // a second level that only the deeper read follows.
    link(6601, 3, 6602, 1); link(6601, 3, 6603, 4); link(6603, 4, 6604, 2)
    rights("e_some", "piezometry" -> "6602")
    rights("e_all", "quality" -> "ALL", "piezometry" -> "ALL", "hydrometry" -> "ALL", "pluviometry" -> "ALL")
    def msg(user: String, light: Boolean = false) =
      Json.obj("user" -> user, "code" -> "6601", "stationType" -> 3, "module" -> "EM", "lightMode" -> light)
    // e_some has a right on 6602 alone, so the link to 6603 is dropped.
    val some = rpc(STATION_LINK_READ, msg("e_some"), "e_some", "EM")
    assertEquals(Seq(6602L), linked(some))
    assertEquals(("piezometry", "P6602"), ((some \ 0 \ "typeName").as[String], (some \ 0 \ "stationLinkedCode").as[String]))
    // In light mode the links carry no x field.
    val light = rpc(STATION_LINK_READ, msg("e_all", light = true), "e_all", "EM")
    assertEquals((Seq(6602L, 6603L), None), (linked(light), (light \ 0 \ "x").toOption))
    assertEquals(Seq(6602L, 6603L, 6604L), linked(rpc(STATION_DEEPER_LINK_READ, msg("e_all"), "e_all", "EM")))
    // e_some has no right on 6603, so following links through it adds nothing.
    assertEquals(Seq(6602L), linked(rpc(STATION_DEEPER_LINK_READ, msg("e_some"), "e_some", "EM")))
    // Without user and module fields the message cannot be read and is answered 500.
    assertEquals(Json.obj("error" -> 500), rpc(STATION_LINK_READ, Json.obj("code" -> "6601", "stationType" -> 3)))
    // The message's user is "x", yet the two calls below answer differently, so the rights applied
    // follow the user passed to rpc. e_some gets an empty array here even though it can see 6602
    // through the plain link read.
    val prod = Json.obj("stationType" -> 3, "ids" -> Seq(6601), "user" -> "x", "module" -> "EM")
    assertEquals(Seq(6602L, 6603L), linked(rpc(STATION_PROD_LINKS_ALL_READ, prod, "e_all", "EM")))
    assertEquals(Json.arr(), rpc(STATION_PROD_LINKS_ALL_READ, prod, "e_some", "EM"))
  }

  @Test def createAndDeleteLink(): Unit = {
    val l = Json.obj("stationType" -> 3, "stationId" -> 6611, "stationLinkedType" -> 7, "stationLinkedId" -> 6612)
    def rows = query("select count(*) from lien_stations where idstation = '6611' and idstationliee = '6612'", scalar[Int].single)
    assertEquals(Json.obj("update" -> 0, "insert" -> 1, "delete" -> 0), rpc(STATION_LINK_CREATE, l))
    // Creating the same link a second time inserts nothing and leaves a single row.
    assertEquals((0, 1), ((rpc(STATION_LINK_CREATE, l) \ "insert").as[Int], rows))
    assertEquals(Json.obj("update" -> 0, "insert" -> 0, "delete" -> 1), rpc(STATION_LINK_DELETE, l))
    assertEquals(0, rows)
    assertEquals(Json.obj("error" -> 500), rpc(STATION_LINK_CREATE, Json.obj("stationId" -> 6611)))
  }

  @Test def contributorAndAccessibilityLinks(): Unit = {
    exec("insert into piezometres_intervenants(codepiezometre, numero, codeintervenant, typeintervenant) values (6621, 1, 77, 1)")
    exec("insert into piezometres_accessibilites(codepiezometre, numero, description) values (6621, 1, 'Clef')")
    val contributors = rpc(STATION_CONTRIBUTOR_LINK_ALL_READ, Json.obj("stationType" -> 1))
    // idStation is read as a Double here.
    assertTrue(contributors.as[Seq[JsObject]].exists(c => (c \ "idStation").as[Double] == 6621 && (c \ "idContributor").as[Int] == 77))
    exec("insert into qualitometres_intervenants(codequalitometre, codeintervenant, typeintervenant) values (6622, 78, 1)")
    assertTrue(rpc(STATION_CONTRIBUTOR_LINK_ALL_READ, Json.obj("stationType" -> 3)).as[Seq[JsObject]]
      .contains(Json.obj("idStation" -> 6622, "idContributor" -> 78, "contributionType" -> 1)))
    rights("e_piezo", "piezometry" -> "ALL")
    // With an ALL piezometry right, the piezometer-only read must equal the unfiltered read for
    // stationType 1.
    assertEquals(contributors, rpc(STATION_PIEZOMETER_CONTRIBUTOR_LINK_ALL_READ, Json.obj("user" -> "e_piezo", "module" -> "EM")))
    val access = rpc(STATION_ACCESSIBILITIES_LINK_ALL_READ, Json.obj("stationType" -> 1)).as[Seq[JsObject]]
    assertTrue(access.exists(a => (a \ "description").asOpt[String].contains("Clef")))
    assertEquals(Json.arr(), rpc(STATION_ACCESSIBILITIES_LINK_ALL_READ, Json.obj("stationType" -> 2)))
    // A stationType given as a string is answered 500.
    assertEquals(Json.obj("error" -> 500), rpc(STATION_CONTRIBUTOR_LINK_ALL_READ, Json.obj("stationType" -> "x")))
  }

  @Test def eventsOfLinkedStations(): Unit = {
    link(6641, 3, 6642, 1); link(6641, 3, 6643, 4)
    // 6699 has events but is not linked to 6641, so its events must be left out; 6643 gets one
    // hydrometry event.
    exec("""insert into evenements(codepiezometre, numero) values (6642, 1), (6642, 2), (6699, 1);
      insert into evenements_hydro(codestation, numero) values (6643, 1)""")
    val events = rpc(STATION_ASSOCIATED_EVENTS_READ, Json.obj("code" -> "6641", "stationType" -> 3))
    // Events come back grouped under type-name keys, and only those of the linked station 6642
    // appear.
    assertEquals(Seq(1, 2), (events \ "piezometry").as[Seq[JsObject]].map(e => (e \ "eventId").as[Int]))
    assertEquals(6643, (events \ "hydrometry" \ 0 \ "stationId").as[Int])
    assertEquals(Json.obj("error" -> 500), rpc(STATION_ASSOCIATED_EVENTS_READ, Json.obj("code" -> "6641")))
  }

  @Test def samplingPointInUse(): Unit = {
    // Point 2 belongs to operation 1 and point 4 to operation 2; only operation 1 gets a sampling,
    // so point 2 is in use and point 4 is not.
    exec("insert into qualitometres_points_operations(codequalitometre, codeoperation, codepoint) values (6651, 1, 2), (6651, 2, 4)")
    exec("insert into prelevements(codequalitometre, numprelevement, codeoperation, datedebut) values (6651, 1, 1, now())")
    def used(point: Int) = rpc(STATION_VERIFY_POINTPREL_USED, Json.obj("stationType" -> "quality", "idStation" -> 6651, "codepoint" -> point))
    assertEquals(Json.obj("exists" -> true), used(2))
    assertEquals(Json.obj("exists" -> false), used(4))
    assertEquals(Json.obj("error" -> 500), rpc(STATION_VERIFY_POINTPREL_USED, Json.obj("stationType" -> 3)))
  }

  @Test def contactForStation(): Unit = {
    exec("insert into stations_hydro(codestation) values (6661); insert into pluviometres(codepluviometre) values (6662);" +
      "insert into installations(id) values (6663)")
    // Each case pairs a station type name with the table and id column where that station lives.
    for ((id, t, tbl, col) <- Seq((6661, "hydrometry", "stations_hydro", "codestation"),
      (6662, "pluviometry", "pluviometres", "codepluviometre"), (6663, "installation", "installations", "id"))) {
      val msg = Json.obj("user" -> "e_user", "id" -> id, "stationType" -> t, "contact" -> Json.obj("name" -> s"C$id"))
      // The query below checks the result: the station's codecontact now points to a contact named
      // C<id>, and its usermaj is the message's user.
      assertEquals(Json.obj("update" -> 1, "insert" -> 1), rpc(STATION_CONTACT_CREATE_OFFLINE, msg))
      assertEquals(Some("e_user"), query(s"select s.usermaj from $tbl s join contacts c on c.code = s.codecontact " +
        s"where s.$col = $id and c.nom = 'C$id'", scalar[String].singleOpt))
    }
    // A message without user and contact is answered 500.
    assertEquals(Json.obj("error" -> 500), rpc(STATION_CONTACT_CREATE_OFFLINE, Json.obj("id" -> 6661, "stationType" -> "hydrometry")))
  }

  @Test def publicStations(): Unit = {
    exec("insert into installations(id, code, nom) values (6677, 'I6677', 'Usine')")
    val all = rpc(STATION_PUBLIC_ALL, Json.obj()).as[Seq[JsObject]]
    assertTrue(all.contains(Json.obj("id" -> 6677, "code" -> "I6677", "name" -> "Usine", "stationType" -> "installation")))
  }

  @Test def watermassAndAquiferNames(): Unit = {
    // Piezometer 6681 is linked to water mass FR6681 and aquifer 6681; hydro station 6682 is
    // linked to the same water mass and has a river name but no aquifer link.
    exec("""insert into masses_eaux values ('FR6681', 'Craie'); insert into aquiferes values (6681, 'Alluvions');
      insert into lien_piezo_masse_eau values (6681, 'FR6681'); insert into lien_piezo_aquifere values (6681, 6681);
      insert into lien_hydro_masse_eau values (6682, 'FR6681'); insert into stations_hydro(codestation, nomcourseau) values (6682, 'Loire')""")
    def names(key: String, t: String, ids: Seq[Int] = Seq(6681, 6682)) = rpc(key, Json.obj("ids" -> ids, "stationType" -> t))
    def one(id: Int, me: String, name: String) = Json.arr(Json.obj("idStation" -> id, "code_me" -> me, "name" -> name))
    // Both ids are asked each time, but only the station of the requested type comes back.
    assertEquals(one(6681, "FR6681", "Craie"), names(STATION_WATERMASS_LINKS_WITH_NAMES, "piezometry"))
    assertEquals(one(6682, "FR6681", "Craie"), names(STATION_WATERMASS_LINKS_WITH_NAMES, "hydrometry"))
    // For an aquifer the reply puts the aquifer name in both code_me and name.
    assertEquals(one(6681, "Alluvions", "Alluvions"), names(STATION_AQUIFER_LINKS_WITH_NAMES, "piezometry"))
    // With stationType "4" the hydro station 6682 answers with its river name, in both fields.
    assertEquals(one(6682, "Loire", "Loire"), names(STATION_AQUIFER_LINKS_WITH_NAMES, "4"))
    assertEquals(Json.arr(), names(STATION_AQUIFER_LINKS_WITH_NAMES, "piezometry", Seq()))
    // A message without stationType is answered 400.
    assertEquals(Json.obj("error" -> 400), rpc(STATION_WATERMASS_LINKS_WITH_NAMES, Json.obj("ids" -> Seq(1))))
  }

  @Test def levelStatistics(): Unit = {
    exec("""insert into chroniques_brutes(codepiezometre, datemesure, valeurmesure, qualificationmesure, statutmesure) values
      (6691, '2020-01-01', 10, 1, 2), (6691, '2020-02-01', 20, 1, 3), (6691, '2020-03-01', 15, 1, 2), (6691, '2020-04-01', 99, 4, 2)""")
    exec("insert into chroniques_hydro(codestation, typeid, datemesure, valeurmesure) values (6692, 4, '2020-01-01', 1), (6692, 4, '2020-02-01', 3)")
    def stats(t: String, id: Int, typeId: Int) = rpc(STATION_LEVEL_MIN_MAX_STATS, Json.obj("ids" -> Seq(id), "stationType" -> t, "typeId" -> typeId))
    // Midnight on the first of the month in the JVM's time zone, the form in which measure dates
    // are expected back.
    def ms(m: Int) = new DateTime(2020, m, 1, 0, 0).getMillis
    assertEquals(Json.arr(Json.obj("idStation" -> 6691, "minDate" -> ms(1), "minValue" -> 10, "maxDate" -> ms(2), "maxValue" -> 20,
      "filledPercent" -> 50)), stats("piezometry", 6691, -1))
    val hydro = stats("hydrometry", 6692, 4)
    assertEquals(Seq(1.0, 3.0, 100.0), Seq("minValue", "maxValue", "filledPercent").map(k => (hydro \ 0 \ k).as[Double]))
    // 6692 has only hydrometry measures, so asking for it as pluviometry gives an empty array.
    assertEquals(Json.arr(), stats("pluviometry", 6692, 4))
    assertEquals(Json.arr(), stats("quality", 6691, -1)) // no level measures
    assertEquals(Json.obj("error" -> 400), rpc(STATION_LEVEL_MIN_MAX_STATS, Json.obj("ids" -> Seq(6691))))
  }

  @Test def stationContributors(): Unit = {
    // These inserts have no column list and rely on the table column order: station, contributor,
    // contributor type.
    exec("""insert into qualitometres_intervenants values (6671, 71, 1), (6671, 72, 2);
      insert into pluviometres_intervenants values (6672, 73, 1); insert into stations_hydro_intervenants values (6673, 74, 1)""")
    def read(t: String) = rpc(STATION_CONTRIBUTORS_ALL_READ, Json.obj("stationType" -> t, "contributorType" -> 1)).as[Seq[JsObject]]
    for ((t, id, c) <- Seq(("quality", 6671, 71), ("pluviometry", 6672, 73), ("hydrometry", 6673, 74)))
      // stationId comes back as a Double; only type 1 contributors are asked, so 72 (type 2) is
      // not expected.
      assertTrue(read(t).contains(Json.obj("stationId" -> id.toDouble, "contributorId" -> c)))
    assertEquals(Seq(), read("installation"))
    // A message without contributorType is answered 400.
    assertEquals(Json.obj("error" -> 400), rpc(STATION_CONTRIBUTORS_ALL_READ, Json.obj("stationType" -> "quality")))
  }
}
