/*
 * Writes OK and Error values by turning each into a ReplyWith and reusing its format. Errors get
 * ok false and keep their code, while OK uses code 0, so its JSON has no code field.
 */
package org.fensaro.server

import spray.json._

trait OkErrorJsonFormat extends ReplyJsonFormat {
  self: DefaultJsonProtocol =>

  implicit val errorStringJF = errorWithMessageJF[String]

  implicit def errorWithMessageJF[T: JsonFormat]: RootJsonWriter[Error[T]] =
    new RootJsonWriter[Error[T]] {
      def write(m: Error[T]) = ReplyWith(false, m.code, Some(m.message)).toJson
    }

  implicit val okStringJF = okWithMessageJF[String]

  implicit def okWithMessageJF[T: JsonFormat]: RootJsonWriter[OK[T]] =
    new RootJsonWriter[OK[T]] {
      def write(m: OK[T]) = ReplyWith(true, 0, Some(m.message)).toJson
    }
}
