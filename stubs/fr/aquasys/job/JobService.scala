// Stand-in for the maker's shared library: the job service (another program) answering JobRouting.JOB_EXECUTE_RPC, written from its callers in this project.
package fr.aquasys.job

import com.typesafe.config.ConfigFactory
import fr.aquasys.rabbitmq.api.constant.JobRouting
import fr.aquasys.rabbitmq.api.{LogUtil, RoutingStore, RpcServer}
import play.api.Configuration
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, JsValue, Json, Reads}

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

/**
  * Takes the launch of a job, {"id": <job id>, "user": <login>}, on the RPC exchange and answers
  * {"id", "user", "executionId"} (executionId counts the launches since start), or {"error": "..."}
  * for a message without a job id. Started beside the service with the same broker settings
  * (application.conf, RABBITMQ_* overrides): `java -cp <service classpath> fr.aquasys.job.JobService`.
  */
object JobService {
  val QUEUE = "job.rpc"
  private val executions = new AtomicInteger()
  private val launchReads: Reads[(Int, Option[String])] =
    ((JsPath \ "id").read[Int] and (JsPath \ "user").readNullable[String]).tupled

  def execute(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(launchReads).fold(
      _ => Json.obj("error" -> s"Invalid job launch: $message").toString,
      { case (id: Int, login: Option[String]) =>
        val executionId: Int = executions.incrementAndGet()
        val by: String = login.getOrElse(user)
        LogUtil.info(s"Job $id launched for $by (execution $executionId)")
        Json.obj("id" -> id, "user" -> by, "executionId" -> executionId).toString
      })

  /** Consumes JOB_EXECUTE_RPC on the broker that the configuration names. */
  def start(configuration: Configuration): Unit =
    RpcServer.start(configuration, QUEUE, RoutingStore.RPC_EXCHANGE, Seq((execute _, JobRouting.JOB_EXECUTE_RPC)))

  def main(args: Array[String]): Unit = {
    start(Configuration(ConfigFactory.load()))
    LogUtil.info(s"Job service stand-in answering ${JobRouting.JOB_EXECUTE_RPC}")
    new CountDownLatch(1).await()
  }
}
