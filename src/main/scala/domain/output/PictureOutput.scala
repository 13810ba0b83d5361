/*
 * Holds a picture's URL, name, size and update time, serialized to JSON.
 */
package domain.output

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._

case class PictureOutput(url: String, name: String, size: Long, updateDate: Long)

object PictureOutput {
  /**
   * Typed as Writes, so this implicit offers only serialization.
   */
  implicit val pictureOutputWrites: Writes[PictureOutput] = Jsonx.formatCaseClass[PictureOutput]
}
