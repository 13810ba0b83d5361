/*
 * Drives the running application through the message broker and checks its JSON replies: ping, the
 * 500 error object sent when a handler fails, the station type list, the nature codes read from
 * codes_sandre, and the Swagger document for the piezometer and map situation routes. Each test
 * goes through TestApp.rpc, which starts the application on a fresh database once per run.
 */
import fr.aquasys.rabbitmq.api.constant.StationRouting
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json._
import support.TestApp

/** The start, the broker contract, station types, natures and the Swagger document. */
class StartTest {

  @Test def pingAnswersThroughTheBroker(): Unit =
    assertEquals(Json.obj("ping" -> "pong"), TestApp.rpc(StationRouting.STATION_PING, Json.obj()))

  @Test def aHandlerThatThrowsIsAnswered500(): Unit = {
    // Broker.request is called directly below instead of rpc, so the lazy app is touched first to
    // start the application and its database.
    TestApp.app
    // STATION_TYPES_ALL_READ ignores its message, so only a body that is not JSON can make it fail
    assertEquals(Json.obj("error" -> 500), Json.parse(scala.concurrent.Await.result(
      fr.aquasys.rabbitmq.api.Broker.request(StationRouting.STATION_TYPES_ALL_READ, "not json", Map()), scala.concurrent.duration.Duration(30, "s"))))
  }

  @Test def stationTypes(): Unit = {
    val types = TestApp.rpc(StationRouting.STATION_TYPES_ALL_READ, JsNull).as[Seq[JsObject]]
    // Eight types come back ordered by id, and the first is piezometry.
    assertEquals(Seq(1, 2, 3, 4, 5, 6, 7, 8), types.map(t => (t \ "id").as[Int]))
    assertEquals("piezometry", (types.head \ "name").as[String])
  }

  @Test def natures(): Unit = {
    // Two codes go under the piezometer nature field and one under the quality field, so 903
    // exists in the table but must neither be listed nor readable as a nature.
    TestApp.exec("insert into codes_sandre(champ, code, nom) values ('PIEZOMETRES.CODENATURE', 901, 'Forage'), " +
      "('PIEZOMETRES.CODENATURE', 902, 'Puits'), ('QUALITOMETRES.CODENATURE', 903, 'Source')")
    val all = TestApp.rpc(StationRouting.NATURE_ALL_READ, JsNull).as[Seq[JsObject]].map(n => (n \ "code").as[Int])
    assertTrue(all.contains(901) && all.contains(902) && !all.contains(903))
    assertEquals(JsString("Puits"), (TestApp.rpc(StationRouting.NATURE_READ, JsNumber(902)) \ "name").get)
    assertEquals(Json.obj("error" -> 404), TestApp.rpc(StationRouting.NATURE_READ, JsNumber(903)))
    // The code must be a JSON number; the same code sent as a string is rejected with 400.
    assertEquals(Json.obj("error" -> 400), TestApp.rpc(StationRouting.NATURE_READ, JsString("902")))
  }

  @Test def swaggerDocumentsPiezometerAndMapRoutes(): Unit = {
    val doc = TestApp.rpc(StationRouting.STATION_SWAGGER_READ, Json.obj())
    // Paths are keyed by routing key, and each holds tags, ordered parameters and a response
    // naming a schema that is defined under schemas.
    val piezometer = (doc \ "paths" \ StationRouting.STATION_PIEZOMETER_ID_READ).as[JsObject]
    assertEquals(Json.arr("Stations"), piezometer("tags"))
    assertEquals(Seq("user", "id", "platform"), (piezometer \ "parameters").as[Seq[JsObject]].map(p => (p \ "name").as[String]))
    assertEquals("PiezometerWithLinks", (piezometer \ "response").as[String])
    assertTrue((doc \ "schemas" \ "PiezometerWithLinks" \ "properties").isDefined)
    assertEquals("Cartes de Situation", (doc \ "paths" \ StationRouting.MAP_SITUATION_GET_STATS \ "tags" \ 0).as[String])
    assertEquals("Seq[MapSituationResult]", (doc \ "paths" \ StationRouting.MAP_SITUATION_RESULTS \ "response").as[String])
  }
}
