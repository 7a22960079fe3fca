/*
 * Bundles the default protocol with every reply, OK and error JSON format.
 */
package org.fensaro.server

import spray.json._

trait CoreJsonFormat
    extends DefaultJsonProtocol
    with ReplyWithJsonFormat
    with ReplyJsonFormat
    with OkErrorJsonFormat

object CoreJsonFormat extends CoreJsonFormat
