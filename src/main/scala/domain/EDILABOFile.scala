package domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.{Format, JsPath, Reads}

/** An EDILABO file of a campaign: its name, its URL (from URL_UTILS) and its last change (epoch ms). */
case class EDILABOFile(name: String, url: String, updateDate: Long)

object EDILABOFile {
  implicit val format: Format[EDILABOFile] = Jsonx.formatCaseClass[EDILABOFile]

  /** {"id": <campaign id>} */
  val idRead: Reads[Int] = (JsPath \ "id").read[Int]
}
