/*
 * Exercises the station-event RPC routes against a seeded database. For mail and publishing, it
 * also checks the broker's topic exchange. event inserts into any evenements table with the fixed
 * date 2024-05-06 07:08:09 and the comment c<station>-<n>, which later assertions look for, and
 * kind sets its type. topic listens on the topic exchange around an RPC and returns what the
 * service publishes.
 */
import anorm.SqlParser._
import anorm.~
import com.rabbitmq.client.BuiltinExchangeType
import fr.aquasys.rabbitmq.api.{Broker, RoutingStore}
import fr.aquasys.rabbitmq.api.constant.{MailRouting, SocialRouting}
import fr.aquasys.rabbitmq.api.constant.StationRouting._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json._
import support.TestApp
import support.TestApp.{exec, query, rpc}

/** Station events: monitored stations, qualitometer events read/write, events by type, mail, publishing. */
class EventTest {
  private def err(code: Int) = Json.obj("error" -> code)
  /**
   * Seeds code Q<id> and name Station <id>, which the mail test expects in its subject and body.
   */
  private def qualito(id: Int): Unit = exec(s"insert into qualitometres(codequalitometre, codebss, nom) values ($id, 'Q$id', 'Station $id')")
  /**
   * more and values must be given together, each starting with a comma, to add one column and its
   * value to the insert.
   */
  private def event(table: String, col: String, station: Int, n: Int, kind: String = "S", more: String = "", values: String = ""): Unit =
    exec(s"insert into $table($col, numero, dateevenement, type, commentaires$more) values ($station, $n, '2024-05-06 07:08:09', '$kind', 'c$station-$n'$values)")
  private def keys(js: JsValue): Seq[(Int, Int)] = js.as[Seq[JsObject]].map(e => ((e \ "stationId").as[Int], (e \ "eventId").as[Int]))

  /** Binds a fresh queue to the topic key, runs `send`, and answers the first message published there. */
  private def topic(key: String)(send: => Unit): JsValue = {
    // Touches TestApp.app first, only for its side effects, before Broker.connection is used.
    TestApp.app
    val channel = Broker.connection.createChannel()
    try {
      // Redeclaring the exchange with the same type is accepted by RabbitMQ, so the binding works
      // whether or not the exchange already exists.
      channel.exchangeDeclare(RoutingStore.TOPIC_EXCHANGE, BuiltinExchangeType.TOPIC)
      // queueDeclare with no arguments gives a server-named, exclusive, auto-delete queue. It is
      // bound before send runs, so a message published during the RPC is not missed.
      val queue = channel.queueDeclare().getQueue
      channel.queueBind(queue, RoutingStore.TOPIC_EXCHANGE, key)
      send
      // Polls every 100 ms up to 100 times with auto-ack. If nothing arrives, got.get throws and
      // the test fails.
      val got = Iterator.continually { Thread.sleep(100); Option(channel.basicGet(queue, true)) }.take(100).collectFirst { case Some(m) => m }
      Json.parse(new String(got.get.getBody, "UTF-8"))
    } finally channel.close()
  }

  @Test def monitoredStations(): Unit = {
    qualito(3301)
    exec("insert into piezometres(codepiezometre, codebss, nom) values (3302, 'P3302', 'Piezo 3302')")
    event("evenements_qualito", "codequalitometre", 3301, 1)
    // Event 2 is closed and event 3 has type P. The expected set holds only event 1 for each
    // station, so neither of them is reported.
    event("evenements_qualito", "codequalitometre", 3301, 2, more = ", datecloture", values = ", now()")
    event("evenements_qualito", "codequalitometre", 3301, 3, kind = "P")
    event("evenements", "codepiezometre", 3302, 1)
    val mine = rpc(STATION_MONITORED_READ, Json.obj("user" -> "admin")).as[Seq[JsObject]]
      .filter(e => Seq(3301, 3302).contains((e \ "id").as[Int]))
    // The qualitometer is reported with stationType 3 and the piezometer with 1.
    assertEquals(Set((3301, 3, 1), (3302, 1, 1)), mine.map(e => ((e \ "id").as[Int], (e \ "stationType").as[Int], (e \ "eventId").as[Int])).toSet)
    assertEquals("c3301-1", (mine.find(e => (e \ "id").as[Int] == 3301).get \ "comment").as[String])
  }

  @Test def qualitometerEventsRead(): Unit = {
    event("evenements_qualito", "codequalitometre", 3311, 1); event("evenements_qualito", "codequalitometre", 3311, 2)
    event("evenements_qualito", "codequalitometre", 3312, 1)
    // The positional insert is expected to attach problem 7 and solution 8 to event 2, the second
    // element read back.
    exec("insert into evt_station_probleme_solution values (3311, 3, 2, 7, 8)")
    val station = rpc(STATION_QUALITOMETER_EVENT_ALL_READ, Json.obj("id" -> 3311))
    assertEquals(Seq((3311, 1), (3311, 2)), keys(station))
    assertEquals(Json.arr(Json.obj("problem" -> 7, "solution" -> 8)), (station \ 1 \ "problemSolutions").get)
    // containsSlice needs the three keys adjacent and in this order, so the all-events reply must
    // be sorted by station, then by number.
    assertTrue(keys(rpc(STATION_QUALITOMETER_EVENTS_ALL_READ, Json.obj())).containsSlice(Seq((3311, 1), (3311, 2), (3312, 1))))
    val one = rpc(STATION_QUALITOMETER_EVENT_READ, Json.obj("stationId" -> 3312, "eventId" -> 1))
    // The date comes back as epoch milliseconds of the seeded local time.
    assertEquals(("S", "c3312-1", new org.joda.time.DateTime(2024, 5, 6, 7, 8, 9).getMillis), ((one \ "eventType").as[String], (one \ "comment").as[String], (one \ "date").as[Long]))
    assertEquals(err(404), rpc(STATION_QUALITOMETER_EVENT_READ, Json.obj("stationId" -> 3312, "eventId" -> 9)))
    assertEquals(err(400), rpc(STATION_QUALITOMETER_EVENT_READ, Json.obj("stationId" -> 3312)))
    assertEquals(err(400), rpc(STATION_QUALITOMETER_EVENT_ALL_READ, Json.obj()))
  }

  @Test def qualitometerEventsWrite(): Unit = {
    event("evenements_qualito", "codequalitometre", 3321, 4)
    // The station already has event 4, so the new event gets 5. Station 3322 has none, so its
    // first event gets 1.
    val created = rpc(STATION_QUALITOMETER_EVENT_CREATE, Json.obj("stationId" -> 3321, "date" -> 1714979289000L, "eventType" -> "P",
      "comment" -> "new", "problemSolutions" -> Json.arr(Json.obj("problem" -> 1, "solution" -> 2))))
    assertEquals(Json.obj("insert" -> 1, "eventId" -> 5), created)
    assertEquals(Json.obj("insert" -> 1, "eventId" -> 1), rpc(STATION_QUALITOMETER_EVENT_CREATE, Json.obj("stationId" -> 3322)))
    val read = rpc(STATION_QUALITOMETER_EVENT_READ, Json.obj("stationId" -> 3321, "eventId" -> 5))
    assertEquals(("P", "new", 1714979289000L), ((read \ "eventType").as[String], (read \ "comment").as[String], (read \ "date").as[Long]))
    assertEquals(Json.arr(Json.obj("problem" -> 1, "solution" -> 2)), (read \ "problemSolutions").get)
    val update = Json.obj("stationId" -> 3321, "eventId" -> 5, "eventType" -> "C", "comment" -> "changed",
      "problemSolutions" -> Json.arr(Json.obj("problem" -> 3, "solution" -> 4), Json.obj("problem" -> 5, "solution" -> 6)))
    // The update leaves the date as created and replaces the problem and solution pairs. Only
    // problems 3 and 5 remain, and the pair with problem 1 is gone.
    assertEquals(Json.obj("update" -> 1), rpc(STATION_QUALITOMETER_EVENT_UPDATE, update))
    assertEquals(Seq(("C", "changed", 1714979289000L)), query("select type, commentaires, dateevenement from evenements_qualito where codequalitometre = 3321 and numero = 5",
      (str("type") ~ str("commentaires") ~ date("dateevenement")).map { case t ~ c ~ d => (t, c, d.getTime) }.*))
    assertEquals(Seq(3, 5), query("select probleme from evt_station_probleme_solution where idstation = 3321 and idevenement = 5 order by 1", int("probleme").*))
    // Updating a missing event reports 0 rows, not an error.
    assertEquals(Json.obj("update" -> 0), rpc(STATION_QUALITOMETER_EVENT_UPDATE, update ++ Json.obj("eventId" -> 9)))
    assertEquals(Json.obj("delete" -> 1), rpc(STATION_QUALITOMETER_EVENT_DELETE, Json.obj("stationId" -> 3321, "eventId" -> 5)))
    // A second delete reports 0, and the event's pairs are removed with it.
    assertEquals(Json.obj("delete" -> 0), rpc(STATION_QUALITOMETER_EVENT_DELETE, Json.obj("stationId" -> 3321, "eventId" -> 5)))
    assertEquals(0, query("select count(*) from evt_station_probleme_solution where idstation = 3321", int(1).single))
    assertEquals(err(400), rpc(STATION_QUALITOMETER_EVENT_CREATE, Json.obj("comment" -> "no station")))
    assertEquals(err(400), rpc(STATION_QUALITOMETER_EVENT_UPDATE, Json.obj("stationId" -> 3321)))
    assertEquals(err(400), rpc(STATION_QUALITOMETER_EVENT_DELETE, Json.obj("eventId" -> 1)))
  }

  @Test def eventsByStationType(): Unit = {
    // Each station type from 1 to 7 maps to its event table and station column.
    val tables = Seq(1 -> ("evenements", "codepiezometre"), 2 -> ("evenements_pluvio", "codepluviometre"),
      3 -> ("evenements_qualito", "codequalitometre"), 4 -> ("evenements_hydro", "codestation"),
      5 -> ("evenements_unites_prod", "codeinstallation"), 6 -> ("evenements_udi", "codeinstallation"),
      7 -> ("evenements_installations", "codeinstallation"))
    tables.foreach { case (t, (table, col)) =>
      // Each type seeds stations 3330+t and 3340+t. Filtering by the first id returns only that
      // one, while an empty ids list returns both.
      event(table, col, 3330 + t, 1); event(table, col, 3340 + t, 1)
      val reply = rpc(STATION_EVENTS_BYIDS_ALL_READ, Json.obj("stationType" -> t, "ids" -> Seq(3330 + t)))
      assertEquals(Seq((3330 + t, 1)), keys(reply), table)
      assertEquals(s"c${3330 + t}-1", (reply \ 0 \ "comment").as[String])
      val all = keys(rpc(STATION_EVENTS_BYIDS_ALL_READ, Json.obj("stationType" -> t, "ids" -> Json.arr())))
      assertTrue(all.contains((3330 + t, 1)) && all.contains((3340 + t, 1)), table)
    }
    // Leaving ids out behaves like an empty list and returns every event of the type.
    assertTrue(keys(rpc(STATION_EVENTS_BYIDS_ALL_READ, Json.obj("stationType" -> 1))).contains((3341, 1)))
    // An unknown type gives an empty object, not an error, while a missing stationType gives 400.
    assertEquals(Json.obj(), rpc(STATION_EVENTS_BYIDS_ALL_READ, Json.obj("stationType" -> 9)))
    assertEquals(err(400), rpc(STATION_EVENTS_BYIDS_ALL_READ, Json.obj("ids" -> Seq(1))))
  }

  @Test def sendByMail(): Unit = {
    qualito(3351)
    event("evenements_qualito", "codequalitometre", 3351, 1, kind = "C")
    // The upsert lets reruns overwrite existing parameters. The application name contains '&',
    // which the body must show escaped as &amp;.
    exec("insert into parametres_sieau values ('applicationName', 'Water & Co'), ('supportPhoneNumber', '0102') on conflict (parametre) do update set valeur = excluded.valeur")
    val message = Json.obj("eventId" -> 1, "stationId" -> 3351, "email" -> "someone@example.org")
    val mail = topic(MailRouting.MAIL_SEND) {
      // The RPC runs inside the topic block, after the queue is bound.
      assertEquals(Json.obj("sent" -> 1, "to" -> "someone@example.org"), rpc(STATION_QUALITOMETER_EVENT_SEND_BY_MAIL, message))
    }
    assertEquals("someone@example.org", (mail \ "to").as[String])
    assertTrue((mail \ "subject").as[String].contains("[Q3351] Station 3351"))
    val body = (mail \ "message").as[String]
    // The body shows the event date as 2024/05/06 and the time as 07:08:09.
    Seq("Q3351", "Station 3351", "c3351-1", "2024/05/06", "07:08:09", "Water &amp; Co", "0102").foreach(s => assertTrue(body.contains(s), s))
    assertFalse(body.contains("{"), body)
    // An unknown event or station gives 404, and a missing stationId or email gives 400.
    assertEquals(err(404), rpc(STATION_QUALITOMETER_EVENT_SEND_BY_MAIL, message ++ Json.obj("eventId" -> 2)))
    assertEquals(err(404), rpc(STATION_QUALITOMETER_EVENT_SEND_BY_MAIL, message ++ Json.obj("stationId" -> 3359)))
    assertEquals(err(400), rpc(STATION_QUALITOMETER_EVENT_SEND_BY_MAIL, Json.obj("eventId" -> 1)))
  }

  @Test def publishEvent(): Unit = {
    event("evenements_qualito", "codequalitometre", 3361, 1)
    // topic returns the published message, so the RPC reply is captured through this var.
    var reply: JsValue = JsNull
    val post = topic(SocialRouting.EVENT_POST_PUBLISH) {
      reply = rpc(STATION_QUALITOMETER_EVENT_FACEBOOK_PUBLISH, Json.obj("user" -> "pub", "stationId" -> 3361, "eventId" -> 1))
    }
    // The service publishes exactly the object it returns as its reply.
    assertEquals(reply, post)
    // Without a message, the post text is "Surveillance : " followed by the event comment. A given
    // message is used as it stands.
    assertEquals(("pub", 3361, 1, "Surveillance : c3361-1"),
      ((post \ "user").as[String], (post \ "stationId").as[Int], (post \ "eventId").as[Int], (post \ "message").as[String]))
    assertEquals("own text", (rpc(STATION_QUALITOMETER_EVENT_FACEBOOK_PUBLISH,
      Json.obj("user" -> "pub", "stationId" -> 3361, "eventId" -> 1, "message" -> "own text")) \ "message").as[String])
    // An unknown event gives 404, and a missing eventId or user gives 400.
    assertEquals(err(404), rpc(STATION_QUALITOMETER_EVENT_FACEBOOK_PUBLISH, Json.obj("user" -> "pub", "stationId" -> 3361, "eventId" -> 2)))
    assertEquals(err(400), rpc(STATION_QUALITOMETER_EVENT_FACEBOOK_PUBLISH, Json.obj("stationId" -> 3361)))
  }
}
