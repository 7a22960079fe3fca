/*
 * An error with a numeric code, 500 by default, and a message.
 */
package org.fensaro.server

case class Error[T](
  code: Int = 500,
  message: T = ""
)
