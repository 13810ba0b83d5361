/*
 * Holds a file's url, name, size and update time, and derives a Play JSON writer from these
 * fields.
 */
package domain.output

import ai.x.play.json.Jsonx.formatCaseClass
import play.api.libs.json.Writes

object FileOutput{
  import ai.x.play.json.Encoders.encoder
  implicit val fileOutputWrites: Writes[FileOutput] = formatCaseClass[FileOutput]
}

case class FileOutput(url: String, name: String, size: Long, updateDate: Long)
