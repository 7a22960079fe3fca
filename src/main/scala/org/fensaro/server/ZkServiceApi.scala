/*
 * Serves GET zk/service/{type} and returns the servers that Zk reports for that service type.
 */
package org.fensaro.server

import org.fensaro.zk.Zk

import grizzled.slf4j.Logging
import spray.httpx.SprayJsonSupport

trait ZkServiceApi extends RichDirectives with CoreJsonFormat with SprayJsonSupport with ZkJsonFormat with Logging {

  /**
   * See [[Zk.serversFor()]]
   */
  def zkServiceApi = pathPrefix("zk") { path("service" / Segment) { st =>
    get {
      // detach runs the possibly blocking ZooKeeper lookup off the routing thread.
      detach() {
        complete {
          val list = Zk.serversFor(serviceType = st)
          info(f"Requested from ZK ${st}: ${list}")
          OK(list)
        }
      }
    }
  } }
  
}
