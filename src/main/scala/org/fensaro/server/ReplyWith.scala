/*
 * A reply with an optional typed message; toReply drops the message.
 */
package org.fensaro.server

case class ReplyWith[T](
    ok: Boolean = true,
    code: Int = 0,
    message: Option[T]) {
    def toReply: Reply = Reply(ok, code)
}
