// Stand-in for the maker's shared library: a user's saved list of stations for a module, written from its callers in this project.
package fr.aquasys.daeau.quality.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class UserList(id: Int, login: String, module: String, name: String, stations: Seq[Int])

object UserList {
  implicit val format: Format[UserList] = Jsonx.formatCaseClass[UserList]
}
