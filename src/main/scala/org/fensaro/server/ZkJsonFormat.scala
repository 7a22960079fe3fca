/*
 * Supplies the spray-json format that reads and writes ZkMessage.
 */
package org.fensaro.server

import spray.json._

trait ZkJsonFormat extends DefaultJsonProtocol {
  implicit val zkMessageJF = jsonFormat4(ZkMessage)
}
