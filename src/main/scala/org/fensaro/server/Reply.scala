/*
 * Success flag and numeric code, defaulting to a plain successful reply.
 */
package org.fensaro.server

case class Reply(ok: Boolean = true, code: Int = 0)
