// Stand-in for the maker's shared library: Play readers that keep their fields' documentation, and response types, for the Swagger document, written from its callers in this project.
package fr.aquasys.rabbitmq.api.application.utils

import fr.aquasys.utils.DateTimeFormatUtil
import org.joda.time.DateTime
import play.api.libs.json._

import scala.reflect.runtime.universe._

object SwaggerUtil {

  /** One documented field of a message. */
  case class SwaggerField(path: String, fieldType: String, description: String, example: JsValue, default: Option[List[String]])

  /** A Reads that validates exactly as the one it wraps, with its fields' documentation. */
  case class SwaggerReads[T](underlying: Reads[T], fields: Seq[SwaggerField], httpBodyType: Option[String] = None) extends Reads[T] {
    override def reads(json: JsValue): JsResult[T] = underlying.reads(json)

    /** Both readers on the same message, errors of both accumulated as Play's `and` does. */
    def and[B](other: SwaggerReads[B])(implicit append: Append[T, B]): SwaggerReads[append.Out] = SwaggerReads(
      Reads[append.Out] { json =>
        (underlying.reads(json), other.reads(json)) match {
          case (JsSuccess(a, _), JsSuccess(b, _)) => JsSuccess(append(a, b))
          case (JsError(e1), JsError(e2)) => JsError(JsError.merge(e1, e2))
          case (e: JsError, _) => e
          case (_, e: JsError) => e
        }
      }, fields ++ other.fields, httpBodyType.orElse(other.httpBodyType))

    /** Names the type that the message's body documents. */
    def withHttpBodyType[B: TypeTag]: SwaggerReads[T] = copy(httpBodyType = Some(SwaggerType.name(typeOf[B])))
  }

  /** Appends a value to a tuple: (A, B), then (A, B, C), then (A, B, C, D). */
  trait Append[A, B] {
    type Out
    def apply(a: A, b: B): Out
  }

  trait LowAppend {
    implicit def pair[A, B]: Append.Aux[A, B, (A, B)] = Append.of((a, b) => (a, b))
  }

  object Append extends LowAppend {
    type Aux[A, B, O] = Append[A, B] {type Out = O}
    def of[A, B, O](f: (A, B) => O): Aux[A, B, O] = new Append[A, B] {
      type Out = O
      def apply(a: A, b: B): O = f(a, b)
    }
    implicit def triple[A, B, C]: Aux[(A, B), C, (A, B, C)] = of((ab, c) => (ab._1, ab._2, c))
    implicit def quadruple[A, B, C, D]: Aux[(A, B, C), D, (A, B, C, D)] = of((abc, d) => (abc._1, abc._2, abc._3, d))
  }

  /** A path whose reader is documented: SwaggerPath[Int](JsPath \ "id").read[Int]("Id", JsNumber(14)). */
  case class SwaggerPath[F: TypeTag](path: JsPath) {
    private def field(description: String, example: JsValue, default: Option[List[String]]) =
      Seq(SwaggerField(path.toString.drop(1), SwaggerType.name(typeOf[F]), description, example, default))

    def read[T](description: String = "", example: JsValue = JsNull, default: Option[List[String]] = None)(implicit r: Reads[T]): SwaggerReads[T] =
      SwaggerReads(path.read[T], field(description, example, default))

    def readNullable[T](description: String = "", example: JsValue = JsNull, default: Option[List[String]] = None)(implicit r: Reads[T]): SwaggerReads[Option[T]] =
      SwaggerReads(path.readNullable[T], field(description, example, default))
  }

  /** The response type of a documented route. */
  case class SwaggerResponse[T]()(implicit tag: TypeTag[T]) {
    def tpe: Type = tag.tpe
  }

  object SwaggerType {
    /** Dates of documented messages, read and written as DateTimeFormatUtil does. */
    implicit val dateTimeFormat: Format[DateTime] = DateTimeFormatUtil.datetimeFormat

    /** A type's short name with its arguments: Seq[PiezometerLight]. */
    def name(tpe: Type): String = {
      val args = tpe.dealias.typeArgs
      tpe.dealias.typeSymbol.name.toString + (if (args.isEmpty) "" else args.map(name).mkString("[", ", ", "]"))
    }

    /** The case classes a type names (itself or its arguments), each with its fields' types. */
    def schemas(tpe: Type): Seq[(String, JsObject)] = {
      val t = tpe.dealias
      val own = if (t.typeSymbol.isClass && t.typeSymbol.asClass.isCaseClass) {
        val fields = t.decls.sorted.collect { case m: MethodSymbol if m.isCaseAccessor => m.name.toString -> Json.obj("type" -> name(m.returnType)) }
        Seq(name(t) -> Json.obj("type" -> "object", "properties" -> JsObject(fields)))
      } else Nil
      own ++ t.typeArgs.flatMap(schemas)
    }
  }
}
