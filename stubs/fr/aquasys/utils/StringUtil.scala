// Stand-in for the maker's shared library: string helpers, written from its callers in this project.
package fr.aquasys.utils

object StringUtil {
  /** The values as the inside of an SQL "in (...)": numbers as they are, other values quoted. */
  def inList(values: Seq[Any]): String = values.map {
    case n: Number => n.toString
    case v => "'" + v.toString.replace("'", "''") + "'"
  }.mkString(",")
}
