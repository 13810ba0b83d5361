// Stand-in for the maker's shared library: access to the projects' data types (table types_donnees), written from its callers in this project.
package fr.aquasys.daeau.station.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.station.model.DataType
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormDataTypeDao])
trait DataTypeDao {
  def getAllDataTypes: Seq[DataType]
  def getDataTypesByProject(project: String): Seq[DataType]
  /** Replaces the project's data types by the given ones; gives the number written. */
  def setDataTypesByProject(project: String, dataTypes: Seq[DataType]): Int
}

class AnormDataTypeDao @Inject()(implicit database: Database) extends DataTypeDao {

  override def getAllDataTypes: Seq[DataType] = database.withConnection { implicit c =>
    SQL("select * from types_donnees order by code_projet, id").as(DataType.parser.*)
  }

  override def getDataTypesByProject(project: String): Seq[DataType] = database.withConnection { implicit c =>
    SQL("select * from types_donnees where code_projet = {project} order by id").on("project" -> project).as(DataType.parser.*)
  }

  override def setDataTypesByProject(project: String, dataTypes: Seq[DataType]): Int = database.withTransaction { implicit c =>
    SQL("delete from types_donnees where code_projet = {project}").on("project" -> project).executeUpdate()
    dataTypes.map { d =>
      SQL("insert into types_donnees(code_projet, id, libelle, unite, nb_decimales) values ({project}, {id}, {label}, {unit}, {numberDecimal})")
        .on("project" -> project, "id" -> d.id, "label" -> d.label, "unit" -> d.unit, "numberDecimal" -> d.numberDecimal)
        .executeUpdate()
    }.sum
  }
}
