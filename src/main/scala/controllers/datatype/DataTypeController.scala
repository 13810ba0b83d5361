package controllers.datatype

import fr.aquasys.daeau.station.itf.DataTypeDao
import fr.aquasys.daeau.station.model.DataType
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.CommonReadUtil
import javax.inject.Inject
import play.api.libs.json.{JsValue, Json}

class DataTypeController @Inject()(implicit dataTypeDao: DataTypeDao, logUtil: LogUtil) {

  /**
    * Get all datatypes
    * @param message no usefull
    * @param headers no usefull
    * @param module no usefull
    * @param user no usefull
    * @return all datatypes
    */
  def getAll(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(dataTypeDao.getAllDataTypes).toString
  }

  /**
    * Get datatypes by project code
    * @param message input with only one string containing project code
    * @param headers no usefull
    * @param module no usefull
    * @param user no usefull
    * @return datatypes related to the project
    */
  def getByProject(message: JsValue, headers: Map[String, Any], module: String, user: String): String ={
    // Neither branch throws: a failed validation and a successful lookup both come back as a JSON
    // string, so the caller always gets a reply body.
    message.validate[String](CommonReadUtil.codeReads).fold(
      error => {
        logUtil.error(s"Error validate Json to get datatypes : $error")
        // The 400 is carried only inside the body as {"error":400}, since this method returns a
        // plain string.
        Json.obj("error" -> 400).toString()
      },
      project => {
        Json.toJson(dataTypeDao.getDataTypesByProject(project)).toString
      }
    )
  }

  /**
    * Attach new datatypes to project
    * @param message project code and list of datatypes to attach to the project
    * @param headers no usefull
    * @param module no usefull
    * @param user no usefull
    * @return result of the attachment to the project
    */
  def setByProject(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(String, Seq[DataType])](DataType.projectAndDataTypesReads).fold(
      error => {
        logUtil.error(s"Error validate Json to get datatypes : $error")
        Json.obj("error" -> 400).toString()
      },
      {
        // The reads produce a (project code, datatypes) pair, so this pattern only unpacks it and
        // always matches.
        case (project: String, dataTypes: Seq[DataType]) => {
          Json.toJson(dataTypeDao.setDataTypesByProject(project, dataTypes)).toString
        }
      }
    )
  }

}
