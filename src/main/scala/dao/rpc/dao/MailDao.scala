package dao.rpc.dao

import javax.inject.Inject

import fr.aquasys.daeau.administration.model.SieauParameters
import fr.aquasys.daeau.quality.model.{Qualitometer, QualitometerEvent}
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.MailRouting
import fr.aquasys.utils.EventUtil
import play.api.libs.json.Json

import scala.io.Source

class MailDao @Inject() extends Producer {

  def sendMail(email: String, event: QualitometerEvent, qualito: Qualitometer, parameters: Seq[SieauParameters]): Unit = {
    val body = Json.obj(
      "message" -> getMailContent(event, qualito, parameters),
      "subject" -> s"[Evenement] ${EventUtil.getEventLabelByMnemonique(event.eventType.getOrElse(""))} sur la station [${qualito.code}] ${qualito.name.getOrElse("")}",
      "from" -> "contact@mailer.example",
      "to" -> email,
      "isHtml" -> true
    )

    sendTopic(MailRouting.MAIL_SEND, body.toString())
  }

  // Fills the placeholders of the HTML mail template with the event, station and parameter values
  def getMailContent(event: QualitometerEvent, qualito: Qualitometer, parameters: Seq[SieauParameters]): String = {
    // Read through its URL, so that the template is found inside a packaged archive too. A missing
    // resource makes getResource return null and fromURL throw.
    val buffer = Source.fromURL(getClass.getResource("/eventMail.html"))
    // Text values are escaped because the mail is sent as HTML. A missing option or parameter
    // becomes an empty string, and the first parameter with a matching name wins.
    val mailContent = buffer.getLines.mkString("")
      .replace("{stationCode}", escapeHtml(qualito.code))
      .replace("{stationName}", escapeHtml(qualito.name.getOrElse("")))
      .replace("{date}", event.date.map(_.toString("yyyy/MM/dd")).getOrElse(""))
      .replace("{hour}", event.date.map(_.toString("HH:mm:ss")).getOrElse(""))
      .replace("{eventType}", escapeHtml(EventUtil.getEventLabelByMnemonique(event.eventType.getOrElse(""))))
      .replace("{comment}", escapeHtml(event.comment.getOrElse("")))
      .replace("{applicationUrl}", sys.env.getOrElse("APPLICATION_URL", ""))
      .replace("{applicationName}", escapeHtml(parameters.find(_.parameter == "applicationName").flatMap(_.value).getOrElse("")))
      .replace("{supportEmail}", escapeHtml(parameters.find(_.parameter == "supportMailAddress").flatMap(_.value).getOrElse("")))
      .replace("{supportAddress}", escapeHtml(parameters.find(_.parameter == "companyAddress").flatMap(_.value).getOrElse("")))
      .replace("{supportPhone}", escapeHtml(parameters.find(_.parameter == "supportPhoneNumber").flatMap(_.value).getOrElse("")))
    // mkString has already consumed the lazy line iterator, so closing here does not cut the
    // content short.
    buffer.close
    mailContent
  }

  /**
   * Each character is mapped once, so an existing "&amp;" becomes "&amp;amp;". For example, "a<b"
   * gives "a&lt;b".
   */
  private def escapeHtml(text: String): String = text.flatMap {
    case '&' => "&amp;"
    case '<' => "&lt;"
    case '>' => "&gt;"
    case '"' => "&quot;"
    case '\'' => "&#39;"
    case c => c.toString
  }

}
