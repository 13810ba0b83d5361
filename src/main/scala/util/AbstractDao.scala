package util

import java.sql.Connection

import anorm._
import fr.aquasys.rabbitmq.util.LogUtil

object AbstractDao {

  /**
    * Generate a string using NamedParameter for insert query
    *
    * @param table name of the table
    * @return a named parameter query
    */
  def insert(table: String, fields: Seq[String]): SqlQuery = SQL {
    getStringInsert(table, fields)
  }

  /**
    * Generate a string using NamedParameter for insert query
    *
    * @param table name of the table
    * @return a named parameter query
    */
  def getStringInsert(table: String, fields: Seq[String]): String = {
    // For table "t" and fields Seq("a","b") this gives "INSERT INTO t(a,b) VALUES({a},{b})", so
    // each bound NamedParameter must be named exactly like its column.
    s"INSERT INTO $table(${fields.mkString(",")}) VALUES(${fields.map { field => "{" + field + "}" }.mkString(",")})"
  }

  /**
    * Generate a string using NamedParameter to find by id
    *
    * @param table name of table
    * @return a named parameter query
    */
  def find(table: String, id: Long): String = findBy(table, "id")

  /**
    * Generate a string using NamedParameter to find by field
    *
    * @param table name of table
    * @param field field
    * @return a named parameter query
    */
  def findBy(table: String, field: String): String = findBy(table, Seq(field))

  /**
    * Generate a string using NamedParameter to find with many fields
    *
    * @param table name of table
    * @param fields fields
    * @return a named parameter query
    */
  def findBy(table: String, fields: Seq[String]): String = {
    s"SELECT * FROM $table WHERE " + fields.map { field => s"$field={$field}" }.mkString(" AND ")
  }

  /**
    * Generate then execute a query to delete element with specific params
    *
    * @param table name of table
    * @param params params wanted
    * @return result of the query
    */
  def deleteWith(table: String, params: Seq[(String, String)])(implicit c: Connection, logUtil: LogUtil): Int = {
    val indexedParams = params.zipWithIndex
    // Placeholders are numbered by position rather than named after columns, so one column may
    // appear twice; Seq("a"->"1","b"->"2") gives "a = {p0} AND b = {p1}".
    val params_str = indexedParams.map { case (couple, i) => s"${couple._1} = {p$i}" }.mkString(" AND ")
    // Names come from the same index as params_str so each placeholder binds its own value; every
    // value is bound as a String.
    val namedParams = indexedParams.map { case (couple, i) => (s"p$i" -> couple._2): NamedParameter }
    logUtil.info(s"DELETE FROM $table WHERE $params_str")
    SQL(s"DELETE FROM $table WHERE $params_str").on(namedParams: _*).executeUpdate()
  }

  /**
    * When a table needs more than one params, one query to delete one line won't work
    * This function need the name of the table and params needed to literate as much as
    * needed
    *
    * @param allParams Every element's params that need to be deleted
    */
  def deleteAll(allParams: Seq[(String, Seq[(String, String)])])(implicit c: Connection, logUtil: LogUtil): Unit = {
    // Each entry is (table, params); deletes run in order on the same connection and their row
    // counts are discarded.
    allParams.foreach { couple => deleteWith(couple._1, couple._2) }
  }
}
