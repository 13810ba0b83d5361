// Stand-in for the maker's shared library: the routing keys of the other services this one calls, written from its callers in this project.
package fr.aquasys.rabbitmq.api.constant

/** The job service's RPC key (run a job by id). */
object JobRouting {
  val JOB_EXECUTE_RPC = "job.JOB_EXECUTE_RPC"
}

/** The mail service's topic key (send one mail). */
object MailRouting {
  val MAIL_SEND = "mail.MAIL_SEND"
}

/** The referential service's RPC keys. */
object ReferencialRouting {
  val CONTRIBUTOR_READ_ID = "referencial.CONTRIBUTOR_READ_ID"
}


/** The social publishing service's topic key (publish one station event's post). */
object SocialRouting {
  val EVENT_POST_PUBLISH = "social.EVENT_POST_PUBLISH"
}
