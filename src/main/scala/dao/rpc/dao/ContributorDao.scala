/*
 * Looks up one contributor by sending its id as a JSON request-reply message on the contributor
 * read route and blocking until the reply arrives; a single shared instance serves every caller.
 */
package dao.rpc.dao

import javax.inject.{Inject, Singleton}

import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.ReferencialRouting
import fr.aquasys.rabbitmq.util.LogUtil
import model.input.Contributor
import play.api.libs.json.Json

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Try

@Singleton
class ContributorDao @Inject()(implicit logUtil: LogUtil) extends Producer {

  def getContributor(id: Int): Option[Contributor] = {
    // Waits up to five minutes; a timeout or any non-fatal exception from sendRPC becomes None
    // instead of propagating.
    Try(Await.result(sendRPC[Contributor](ReferencialRouting.CONTRIBUTOR_READ_ID, Json.obj(
      "id" -> id
    ).toString()), 5.minutes)).toOption
  }

}
