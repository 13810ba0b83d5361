// Stand-in for the maker's shared library: file path helpers, written from its callers in this project.
package fr.aquasys.utils

object FileUtil {
  /** The path with '/' separators, ending with one '/' (callers drop it for a file). */
  def toPath(path: String): String = {
    val p = path.replace('\\', '/')
    if (p.endsWith("/")) p else p + "/"
  }
}
