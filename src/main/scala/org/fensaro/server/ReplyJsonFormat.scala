/*
 * Reads and writes Reply as JSON. Writing goes through ReplyWith with no message, so a message
 * field never appears. Reading fills a missing ok with true and a missing code with 0.
 */
package org.fensaro.server

import spray.json._

trait ReplyJsonFormat extends ReplyWithJsonFormat {
  self: DefaultJsonProtocol =>

  implicit def replyJF = new RootJsonFormat[Reply] {
    def write(m: Reply) = ReplyWith(m.ok, m.code, Option.empty[String]).toJson
    def read(value: JsValue) = {
      val v = value.asJsObject
      val ok = v.getFields("ok") match {
        case Seq(JsBoolean(x)) => x
        case Nil               => true
      }
      val code = v.getFields("code") match {
        case Seq(JsNumber(x)) => x.toInt
        case Nil              => 0
      }
      Reply(ok, code)
    }
  }
}
