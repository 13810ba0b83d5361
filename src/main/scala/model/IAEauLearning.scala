package model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
  * Learning information of a station: the prediction model learned for a data type of the station.
  *
  * @param id           learning identifier (given by the database on creation, needed to update)
  * @param typeStation  station type number (StationTypeUtil)
  * @param idStation    station id
  * @param typeId       data type learned
  * @param model        model name
  * @param params       model parameters (JSON text)
  * @param horizon      largest prediction horizon of the model, in days
  * @param learningDate date of the learning
  */
case class IAEauLearning(id: Option[Int],
                         typeStation: Int,
                         idStation: Int,
                         typeId: Option[Int],
                         model: Option[String],
                         params: Option[String],
                         horizon: Option[Int],
                         learningDate: Option[DateTime])

object IAEauLearning {
  implicit val format: Format[IAEauLearning] = Jsonx.formatCaseClass[IAEauLearning]

  val parser: RowParser[IAEauLearning] =
    get[Int]("id") ~ get[Int]("typestation") ~ get[Int]("idstation") ~ get[Option[Int]]("typeid") ~
      get[Option[String]]("modele") ~ get[Option[String]]("parametres") ~ get[Option[Int]]("horizon") ~
      get[Option[DateTime]]("dateapprentissage") map {
      case id ~ typeStation ~ idStation ~ typeId ~ model ~ params ~ horizon ~ learningDate =>
        IAEauLearning(Some(id), typeStation, idStation, typeId, model, params, horizon, learningDate)
    }
}
