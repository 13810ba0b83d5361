// Stand-in for the maker's shared library: the broker's exchanges, written from its callers in this project.
package fr.aquasys.rabbitmq.api

object RoutingStore {
  /** Direct exchange of the RPC queues: one binding per routing key of each handler table. */
  val RPC_EXCHANGE = "rpc"
  /** Topic exchange of one-way messages (mails, statistics). */
  val TOPIC_EXCHANGE = "topic"
  /** Topic key of the usage statistics that StatUtil publishes. */
  val STATISTIC_CREATE = "statistic.create"
}
