/*
 * Generic JSON format for ReplyWith, for any message type that has its own JSON format. The Reply,
 * OK and Error writers all pass through it, so it sets the JSON shape of every reply.
 */
package org.fensaro.server

import spray.json._

trait ReplyWithJsonFormat {
  self: DefaultJsonProtocol =>

  implicit def replyWithJF[T: JsonFormat] =
    new RootJsonFormat[ReplyWith[T]] {
      // "code" is left out for a plain successful reply, "message" when there is none
      def write(m: ReplyWith[T]) = JsObject(
        ("ok" -> JsBoolean(m.ok)) ::
        (if (m.ok && m.code==0) Nil else List("code" -> JsNumber(m.code))) :::
        (if (m.message.isDefined) List("message" -> m.message.toJson) else Nil))
      // Absent fields take the write-side defaults, so {"ok":true} reads back as ReplyWith(true,
      // 0, None).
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
        val message = v.getFields("message") match {
          case Seq(x) => Some(x.convertTo[T])
          case Nil    => None
        }
        ReplyWith(ok, code, message)
      }
    }
}
