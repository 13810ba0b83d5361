/*
 * Maps one row of an analysis query onto a flat case class and writes it as JSON. The parser reads
 * the columns by name and builds AnalysisOutput by position, so the column list, the pattern and
 * the constructor call must stay in the same order. Four of the fields are required: the analysis,
 * sample, qualitometer and operation codes. Every other field is an Option and may be null in the
 * row.
 */
package domain.output

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * An analysis of a sample, with the values it inherits from its sample and operation, as
 * AnormAnalysisDao.findBySample selects it (one field per selected column, in the same order).
 */
case class AnalysisOutput(id: Double, sample: Double, qualitometer: Double, analysisDate: Option[DateTime],
                          analysisHour: Option[DateTime], producer: Option[Double], producerRef: Option[String],
                          labo: Option[Double], laboNumber: Option[String], laboRef: Option[String],
                          accreditation: Option[String], result: Option[Double], parameter: Option[String],
                          unit: Option[String], remark: Option[String], place: Option[String],
                          difficulty: Option[String], qualification: Option[String], method: Option[String],
                          fraction: Option[String], fractionMethod: Option[String], support: Option[String],
                          status: Option[String], analysisComment: Option[String], resultComment: Option[String],
                          sampleNumber: Option[String], analyticalUncertainty: Option[Double],
                          solvent: Option[String], extractionMethod: Option[String],
                          extractionEfficiency: Option[Double], filteredVolume: Option[Double],
                          manager: Option[String], refResult: Option[String], lq: Option[Double],
                          ld: Option[Double], saturationThreshold: Option[Double], operationNumber: Option[Double],
                          folderNumber: Option[String], startDepth: Option[Double], endDepth: Option[Double],
                          operationDate: Option[DateTime], sampleDate: Option[DateTime], sampler: Option[Double],
                          point: Option[Double], operation: Double)

object AnalysisOutput {
  /**
   * The parser reads 45 columns, and each one matches the case-class field at the same position.
   */
  val parser: RowParser[AnalysisOutput] =
    // A column that is absent, or a null in a column read without Option (numanalyse,
    // numprelevement, codequalitometre, codeoperation), makes the whole row fail to parse. Adding
    // a field means adding its column here, a name in the pattern and an argument in the
    // constructor call, all at the same position.
    get[Double]("numanalyse") ~ get[Double]("numprelevement") ~ get[Double]("codequalitometre") ~
      get[Option[DateTime]]("dateanalyse") ~ get[Option[DateTime]]("heureanalyse") ~
      get[Option[Double]]("codeproducteur") ~ get[Option[String]]("referenceproducteur") ~
      get[Option[Double]]("codelabo") ~ get[Option[String]]("numlabo") ~ get[Option[String]]("referencelabo") ~
      get[Option[String]]("accreditation") ~ get[Option[Double]]("resultat") ~ get[Option[String]]("codeparametre") ~
      get[Option[String]]("codeunite") ~ get[Option[String]]("coderemarque") ~ get[Option[String]]("codelieu") ~
      get[Option[String]]("codedifficulte") ~ get[Option[String]]("codequalification") ~
      get[Option[String]]("codemethode") ~ get[Option[String]]("codefraction") ~
      get[Option[String]]("codemethodefraction") ~ get[Option[String]]("codesupport") ~
      get[Option[String]]("statutmesure") ~ get[Option[String]]("commentaireanalyse") ~
      get[Option[String]]("commentaireresultat") ~ get[Option[String]]("numechantillon") ~
      get[Option[Double]]("incertitudeanalytique") ~ get[Option[String]]("codesolvant") ~
      get[Option[String]]("methodeextraction") ~ get[Option[Double]]("rendementextraction") ~
      get[Option[Double]]("volumefiltre") ~ get[Option[String]]("coderesponsable") ~
      get[Option[String]]("resultatref") ~ get[Option[Double]]("limitequantification") ~
      get[Option[Double]]("limitedetection") ~ get[Option[Double]]("seuilsaturation") ~
      get[Option[Double]]("numoperation") ~ get[Option[String]]("numdossier") ~ get[Option[Double]]("profdebut") ~
      get[Option[Double]]("proffin") ~ get[Option[DateTime]]("operation_date") ~
      get[Option[DateTime]]("prelevement_date") ~ get[Option[Double]]("preleveur") ~ get[Option[Double]]("point") ~
      get[Double]("codeoperation") map {
      // The chain of ~ nests to the left, and this pattern takes it apart in the same order in
      // which the columns were read. The names here differ in places from the field names, for
      // example date for analysisDate and efficiency for extractionEfficiency.
      case id ~ sample ~ qualitometer ~ date ~ hour ~ producer ~ producerRef ~ labo ~ laboNumber ~ laboRef ~
        accreditation ~ result ~ parameter ~ unit ~ remark ~ place ~ difficulty ~ qualification ~ method ~
        fraction ~ fractionMethod ~ support ~ status ~ analysisComment ~ resultComment ~ sampleNumber ~
        uncertainty ~ solvent ~ extractionMethod ~ efficiency ~ volume ~ manager ~ refResult ~ lq ~ ld ~
        saturation ~ operationNumber ~ folder ~ startDepth ~ endDepth ~ operationDate ~ sampleDate ~ sampler ~
        point ~ operation =>
        // The arguments are passed by position. Swapping two arguments of the same type, such as
        // lq and ld, would still compile but would put each value in the wrong field.
        AnalysisOutput(id, sample, qualitometer, date, hour, producer, producerRef, labo, laboNumber, laboRef,
          accreditation, result, parameter, unit, remark, place, difficulty, qualification, method, fraction,
          fractionMethod, support, status, analysisComment, resultComment, sampleNumber, uncertainty, solvent,
          extractionMethod, efficiency, volume, manager, refResult, lq, ld, saturation, operationNumber, folder,
          startDepth, endDepth, operationDate, sampleDate, sampler, point, operation)
    }

  /**
   * Jsonx can build a format for a case class of 45 fields, beyond the 22-field limit of Play's
   * own macro. The DateTime fields use the datetimeFormat imported at the top of the file.
   */
  implicit val format: Format[AnalysisOutput] = Jsonx.formatCaseClass[AnalysisOutput]
}
