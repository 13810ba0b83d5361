package support

import anorm._
import fr.aquasys.rabbitmq.api.Producer
import play.api.Application
import play.api.db.Database
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json.{JsValue, Json}

import java.sql.DriverManager
import scala.concurrent.Await
import scala.concurrent.duration._
import scala.io.Source

/**
 * The real application, started once for the whole test run on a fresh database (TEST_DB, default
 * station_test) loaded from schema.sql, and on the broker that application.conf names. Users' rights
 * are rows of droits_stations_utilisateurs(login, type_station, module, station), station being an id
 * or ALL.
 */
object TestApp extends Producer {
  private val server = "jdbc:postgresql://localhost:5432/"
  private val dbName = sys.env.getOrElse("TEST_DB", "station_test")
  private val user = sys.env.getOrElse("DB_USER", "postgres")
  private val password = sys.env.getOrElse("DB_PASSWORD", "postgres")

  lazy val app: Application = {
    val admin = DriverManager.getConnection(server + "postgres", user, password)
    admin.createStatement().execute(s"DROP DATABASE IF EXISTS $dbName WITH (FORCE)")
    admin.createStatement().execute(s"CREATE DATABASE $dbName")
    admin.close()
    val cnx = DriverManager.getConnection(server + dbName, user, password)
    cnx.createStatement().execute(Source.fromResource("schema.sql").mkString)
    cnx.close()
    val application = new GuiceApplicationBuilder().configure("db.default.url" -> (server + dbName)).build()
    sys.addShutdownHook(application.stop())
    application
  }

  def db: Database = app.injector.instanceOf[Database]

  /** Sends the message to the routing key through the broker, as callers do, and reads the reply. */
  def rpc(routingKey: String, message: JsValue, user: String = "admin", module: String = "TEST"): JsValue = {
    app
    Await.result(sendRPC[JsValue](routingKey, message.toString, Map("user" -> user, "module" -> module)), 30.seconds)
  }

  def exec(sql: String, params: NamedParameter*): Int = db.withConnection { implicit c => SQL(sql).on(params: _*).executeUpdate() }

  def query[T](sql: String, parser: ResultSetParser[T], params: NamedParameter*): T =
    db.withConnection { implicit c => SQL(sql).on(params: _*).as(parser) }
}
