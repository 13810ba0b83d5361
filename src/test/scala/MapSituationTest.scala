/*
 * Exercises the situation-map routes: creating and editing maps, reading per-station results,
 * result dates, station histories and class statistics, then predicted measures and learnings.
 * Each test seeds its own stations, measures and computed indicators with raw SQL in id ranges
 * 97xx. It creates maps through MAP_SITUATION_CREATE and reads them back through rpc. Indicator
 * rows go straight into indicateurs_calcules, so the service maps stored values and classes to the
 * classId, value and threshold it returns. Dates are compared as epoch milliseconds built by ms.
 */
import fr.aquasys.rabbitmq.api.constant.StationRouting._
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json._
import support.TestApp

/** Situation maps, their results, predictions and learnings (ids 97xx). */
class MapSituationTest {
  /**
   * The station-type strings the routes take; a map created under one type is not visible under
   * the other.
   */
  private val P = "piezometry"; private val H = "hydrometry"
  /**
   * Midnight in the JVM's default time zone, in milliseconds. The expected dates assume the
   * service uses the same zone.
   */
  private def ms(y: Int, m: Int, d: Int): Long = new DateTime(y, m, d, 0, 0).getMillis
  private def rpc(key: String, msg: JsValue) = TestApp.rpc(key, msg)
  /**
   * Sends id 0 and params as a JSON string inside the map object, and returns the new id from the
   * insert field of the reply.
   */
  private def createMap(st: String, name: String, indicatorType: Int, params: JsObject, typeId: Int = -1): Int =
    (rpc(MAP_SITUATION_CREATE, Json.obj("stationType" -> st, "mapSituation" -> Json.obj("id" -> 0, "name" -> name,
      "typeId" -> typeId, "indicatorType" -> indicatorType, "params" -> params.toString))) \ "insert").as[Int]
  /**
   * Values are pasted into positional SQL: station type, map id, station, date, indicator type,
   * value, class and threshold. Callers pass "null" to store SQL NULL and quote the threshold
   * themselves, as in "'2:Alerte'".
   */
  private def indicator(st: String, map: Int, station: Int, date: String, typ: Int, value: Any, cls: Any, seuil: String): Unit =
    TestApp.exec(s"insert into indicateurs_calcules values ('$st', $map, $station, '$date', $typ, $value, $cls, $seuil)")
  /**
   * Keys each result by station id; a second row for the same station would overwrite the first.
   */
  private def byStation(res: JsValue): Map[Int, JsObject] = res.as[Seq[JsObject]].map(r => (r \ "id").as[Int] -> r).toMap

  @Test def mapsCreateReadUpdateLaunchDelete(): Unit = {
    val id = createMap(P, "Carte 9700", 1, Json.obj("allStations" -> true))
    def read(st: String) = rpc(MAP_SITUATION_ALL_READ, Json.obj("stationType" -> st)).as[Seq[JsObject]].find(m => (m \ "id").as[Int] == id)
    assertEquals(Some(JsString("Carte 9700")), read(P).map(_("name")))
    assertEquals(None, read(H))
    val map = Json.obj("id" -> id, "name" -> "Carte 9700 bis", "indicatorType" -> 2)
    // launch true makes the update also set launchDate, checked below.
    assertEquals(Json.obj("update" -> 1), rpc(MAP_SITUATION_UPDATE, Json.obj("stationType" -> P, "mapSituation" -> map, "launch" -> true)))
    assertEquals(Some(JsNumber(2)), read(P).map(_("indicatorType")))
    assertTrue((read(P).get \ "launchDate").isDefined)
    assertEquals(Json.obj("update" -> 1), rpc(MAP_SITUATION_LAUNCH, Json.obj("id" -> id, "stationType" -> P)))
    // Launching under the wrong station type matches no row and answers update 0, not an error.
    assertEquals(Json.obj("update" -> 0), rpc(MAP_SITUATION_LAUNCH, Json.obj("id" -> id, "stationType" -> H)))
    assertEquals(Json.obj("delete" -> 1), rpc(MAP_SITUATION_DELETE, Json.obj("stationType" -> P, "mapSituation" -> map)))
    assertEquals(None, read(P))
    // Without stationType the create answers 400.
    assertEquals(Json.obj("error" -> 400), rpc(MAP_SITUATION_CREATE, Json.obj("mapSituation" -> map)))
  }

  @Test def piezometryResultsDatesStationLastAndStats(): Unit = {
    // Station 9701 gets a landmark of height 1 and an altitude of 100, used to turn levels into
    // depths. 9702 has neither, and 9703 has no measure.
    TestApp.exec("insert into piezometres(codepiezometre, codebss, nom) values (9701, 'BSS9701', 'P1'), (9702, 'BSS9702', 'P2'), (9703, 'BSS9703', 'P3')")
    TestApp.exec("insert into piezometres_reperes(codepiezometre, numero, datedebut, hauteur) values (9701, 1, '2020-01-01', 1)")
    TestApp.exec("insert into piezometres_systemes_altimetriques(codepiezometre, numero, datedebut, altitude) values (9701, 1, '2020-01-01', 100)")
    TestApp.exec("""insert into chroniques_brutes(codepiezometre, datemesure, typeid, valeurngf, valeurmesure) values
      (9701, '2024-02-01', -1, 90.123, 10.877), (9701, '2024-02-20', -1, 91.456, 9.544), (9702, '2024-02-15', -1, 50, null)""")
    // Seeds 9701 on two dates and 9702 with a class but no value; 9703 gets no indicator.
    val ips = createMap(P, "IPS 9701", 1, Json.obj("allStations" -> true))
    indicator(P, ips, 9701, "2024-01-01", 1, -0.5, "null", "null")
    indicator(P, ips, 9701, "2024-02-01", 1, -1.5, -3, "null")
    indicator(P, ips, 9702, "2024-02-01", 1, "null", 2, "null")
    val req = Json.obj("stationType" -> P, "mapSituation" -> Json.obj("id" -> ips, "indicatorType" -> 1,
      "typeId" -> -1, "params" -> Json.obj("allStations" -> true).toString), "date" -> ms(2024, 2, 1), "ids" -> Seq(9701, 9702, 9703))
    // Every requested id comes back, even one without an indicator.
    val res = byStation(rpc(MAP_SITUATION_RESULTS, req))
    assertEquals(Set(9701, 9702, 9703), res.keySet)
    // Class -3 stored for 9701 comes back as classId 1. The last measure date is 2024-02-20, after
    // the map date, so it is the station's latest measure overall.
    assertEquals((1, -1.5, ms(2024, 2, 20)), ((res(9701) \ "classId").as[Int], (res(9701) \ "value").as[Double], (res(9701) \ "lastMeasureDate").as[Long]))
    // Depth is altitude plus landmark height minus the NGF level: 100 + 1 - 91.456 = 9.544.
    assertEquals(101 - 91.456, (res(9701) \ "lastMeasureValue").as[Double], 1e-9) // depth under the chart landmark
    // 9702 has no landmark, so its last measure value is its NGF level, 50. Its stored class 2
    // with no value comes back as 6.
    assertEquals((6, 50.0), ((res(9702) \ "classId").as[Int], (res(9702) \ "lastMeasureValue").as[Double]))
    assertEquals(None, (res(9703) \ "classId").asOpt[Int]) // no indicator
    // When params hold stationIds, results keep only ids present in both lists: {9701, 9703} with
    // {9701, 9702} leaves 9701.
    val saved = req ++ Json.obj("mapSituation" -> Json.obj("id" -> ips, "indicatorType" -> 1, "params" -> Json.obj("stationIds" -> Seq(9701, 9703)).toString),
      "ids" -> Seq(9701, 9702))
    assertEquals(Set(9701), byStation(rpc(MAP_SITUATION_RESULTS, saved)).keySet)

    // Dates come newest first. A month value restricts them to that month, so mid-January keeps
    // only 2024-01-01.
    assertEquals(Json.arr(ms(2024, 2, 1), ms(2024, 1, 1)), rpc(MAP_SITUATION_RESULTS_DATES, Json.obj("id" -> ips, "stationType" -> P)))
    assertEquals(Json.arr(ms(2024, 1, 1)), rpc(MAP_SITUATION_RESULTS_DATES, Json.obj("id" -> ips, "stationType" -> P, "month" -> ms(2024, 1, 15))))
    val history = rpc(MAP_SITUATION_RESULTS_STATION, Json.obj("stationId" -> 9701, "mapId" -> ips, "stationType" -> P)).as[Seq[JsObject]]
    // History is oldest first; the January row, with a null class and value -0.5, comes back as
    // classId 3.
    assertEquals(Seq(3, 1), history.map(r => (r \ "classId").as[Int]))
    // One result per map, the latest, carrying the depth worked out for February.
    val last = rpc(MAP_SITUATION_RESULTS_STATION_LAST, Json.obj("stationId" -> 9701, "stationType" -> P)).as[Seq[JsObject]]
    assertEquals(Seq((ips, ms(2024, 2, 1), 9.544)), last.map(r => ((r \ "mapId").as[Int], (r \ "date").as[Long], (r \ "lastMeasureValue").as[Double])))
    // A maxDate before February picks the January result, class 3.
    val before = rpc(MAP_SITUATION_RESULTS_STATION_LAST, Json.obj("stationId" -> 9701, "stationType" -> P, "maxDate" -> ms(2024, 1, 10)))
    assertEquals(3, (before(0) \ "classId").as[Int])

    val stats = rpc(MAP_SITUATION_GET_STATS, Json.obj("id" -> ips, "stationType" -> P)).as[Seq[JsObject]]
    // Counts stations per class on the latest date only: 9701 in class 1 and 9702 in class 6,
    // while 9703 with no indicator is not counted.
    assertEquals(Seq((1, 1), (6, 1)), stats.map(s => ((s \ "classId").as[Int], (s \ "nbStations").as[Int])))
    assertEquals("IPS 9701", (stats.head \ "name").as[String])
    // An unknown map id answers 404.
    assertEquals(Json.obj("error" -> 404), rpc(MAP_SITUATION_GET_STATS, Json.obj("id" -> 979797, "stationType" -> P)))

    // A type-2 measure dated before the type -1 one of 2024-02-20, to show that a typed map reads
    // its own type rather than the latest measure.
    TestApp.exec("insert into chroniques_brutes(codepiezometre, datemesure, typeid, valeurmesure) values (9701, '2024-02-10', 2, 7.5)")
    val typed = createMap(P, "Type 2", 1, Json.obj("allStations" -> true), 2)
    indicator(P, typed, 9701, "2024-02-01", 1, -1.5, -3, "null")
    val ofType = rpc(MAP_SITUATION_RESULTS_STATION, Json.obj("stationId" -> 9701, "mapId" -> typed, "stationType" -> P))
    assertEquals(7.5, (ofType(0) \ "lastMeasureValue").as[Double], 1e-9) // the last measure of the map's own type
  }

  @Test def thresholdFrequencyAndOndesResults(): Unit = {
    TestApp.exec("insert into piezometres(codepiezometre, codebss) values (9711, 'BSS9711')")
    // A hydrometry station with a type-4 measure, for the indicator-type-4 map created below with
    // typeId 4.
    TestApp.exec("insert into stations_hydro(codestation, codehydro, nom) values (9712, 'H9712', 'Riviere')")
    TestApp.exec("insert into chroniques_hydro(codestation, datemesure, typeid, valeurmesure) values (9712, '2024-03-01', 4, 2.5)")
    val threshold = createMap(P, "Seuils", 2, Json.obj())
    // Two frequency statistics, q1 and q2, each tied to a class through classUsed.
    val freqParams = Json.obj("stats" -> Seq(1, 2).map(c => Json.obj("stat" -> s"q$c", "name" -> s"S$c", "classUsed" -> c)))
    val freq = createMap(P, "Frequences", 3, freqParams)
    val ondes = createMap(H, "Ondes", 4, Json.obj(), 4)
    // The threshold column holds a class number and a label separated by a colon.
    indicator(P, threshold, 9711, "2024-03-01", 2, 12.5, "null", "'2:Alerte'")
    indicator(P, freq, 9711, "2024-03-01", 3, 3.2, 5, "null")
    indicator(H, ondes, 9712, "2024-03-01", 4, "null", "null", "'1f'")
    // Requests results for one station and returns the first element of the reply array.
    def one(st: String, id: Int, typ: Int, params: JsObject, station: Int, typeId: Int = -1) = rpc(MAP_SITUATION_RESULTS, Json.obj("stationType" -> st,
      "mapSituation" -> Json.obj("id" -> id, "indicatorType" -> typ, "typeId" -> typeId, "params" -> params.toString), "ids" -> Seq(station)))(0)
    val all = Json.obj("allStations" -> true)
    val t = one(P, threshold, 2, all, 9711)
    // '2:Alerte' is split into classId 2 and threshold "Alerte", and the value 12.5 is passed
    // through.
    assertEquals((2, "Alerte", 12.5), ((t \ "classId").as[Int], (t \ "threshold").as[String], (t \ "value").as[Double]))
    val f = one(P, freq, 3, freqParams, 9711)
    // Stored class 5 with two statistics configured comes back as classId 2.
    assertEquals(2, (f \ "classId").as[Int]) // bands 0..2
    val o = one(H, ondes, 4, all, 9712, 4)
    // The stored threshold '1f', with no class or value, comes back as class 2 with that label.
    assertEquals((2, "Ecoulement visible faible"), ((o \ "classId").as[Int], (o \ "threshold").as[String]))
    // Reads the first statistic row of a map: its class, threshold label and map name.
    def stat(id: Int, st: String) = { val s = rpc(MAP_SITUATION_GET_STATS, Json.obj("id" -> id, "stationType" -> st))(0)
      ((s \ "classId").as[Int], (s \ "threshold").as[String], (s \ "name").as[String]) }
    assertEquals((2, "Ecoulement visible faible", "Ondes"), stat(ondes, H))
    assertEquals((2, "Alerte", "Seuils"), stat(threshold, P))
    // The hydrometry station's last results come from its only map, the type-4 one.
    val last = rpc(MAP_SITUATION_RESULTS_STATION_LAST, Json.obj("stationId" -> 9712, "stationType" -> H))(0)
    assertEquals((ondes, 2), ((last \ "mapId").as[Int], (last \ "classId").as[Int]))
  }

  @Test def predictedMeasures(): Unit = {
    // Four predictions from two simulations. 2024-04-03 is predicted by both: 11 by the 04-01 run
    // and 12 by the 04-02 run.
    TestApp.exec("""insert into mesures_predites(typestation, idstation, typeid, datesimulation, datemesure, horizon, valeur, nomserie) values
      ('piezometry', 9721, -1, '2024-04-01', '2024-04-02', 1, 10, 's1'), ('piezometry', 9721, -1, '2024-04-01', '2024-04-03', 2, 11, 's1'),
      ('piezometry', 9721, -1, '2024-04-02', '2024-04-03', 1, 12, 's2'), ('piezometry', 9721, -1, '2024-04-02', '2024-04-04', 2, 13, 's2')""")
    val base = Json.obj("idStation" -> 9721, "typeId" -> -1, "stationType" -> P)
    // Without a simulation date each measure date keeps the value of the latest simulation, so
    // 2024-04-03 gives 12. Rows are [date, value] pairs.
    assertEquals(Json.arr(Json.arr(ms(2024, 4, 2), 10), Json.arr(ms(2024, 4, 3), 12), Json.arr(ms(2024, 4, 4), 13)),
      rpc(STATION_PRED_MEASURES_READ, base))
    // simulationDate picks the 04-01 run, startDate drops 04-02, and withSerieName adds the series
    // name as a third element.
    assertEquals(Json.arr(Json.arr(ms(2024, 4, 3), 11, "s1")),
      rpc(STATION_PRED_MEASURES_READ, base ++ Json.obj("simulationDate" -> ms(2024, 4, 1), "withSerieName" -> true, "startDate" -> ms(2024, 4, 3))))
    // Without typeId and stationType the read answers 400.
    assertEquals(Json.obj("error" -> 400), rpc(STATION_PRED_MEASURES_READ, Json.obj("idStation" -> 9721)))
  }

  @Test def learnings(): Unit = {
    val learning = Json.obj("typeStation" -> 1, "idStation" -> 9731, "model" -> "arima", "horizon" -> 7)
    // The create reports whether it updated or inserted; a new station and model inserts one row.
    assertEquals(Json.obj("update" -> 0, "insert" -> 1), rpc(STATION_IAEAU_LEARNING_CREATE, learning))
    val read = rpc(STATION_IAEAU_LEARNING_READ, Json.obj("typeStation" -> 1, "idStation" -> 9731)).as[Seq[JsObject]]
    assertEquals(Seq(JsString("arima")), read.map(_("model")))
    val changed = read.head ++ Json.obj("model" -> "lstm")
    assertEquals(Json.obj("update" -> 1, "insert" -> 0), rpc(STATION_IAEAU_LEARNING_UPDATE, changed))
    // The read returns exactly the updated object, so the stored learning matches what was sent
    // field for field.
    assertEquals(Json.arr(changed), rpc(STATION_IAEAU_LEARNING_READ, Json.obj("typeStation" -> 1, "idStation" -> 9731)))
    // A read without idStation fails with 500, not 400.
    assertEquals(Json.obj("error" -> 500), rpc(STATION_IAEAU_LEARNING_READ, Json.obj("typeStation" -> 1)))
  }
}
