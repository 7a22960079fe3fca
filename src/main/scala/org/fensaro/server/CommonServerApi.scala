/*
 * Builds an api route tree: POST shutdown stops the actor system after a delay, GET echo answers
 * OK and GET stat answers with an error.
 */
package org.fensaro.server

import scala.concurrent.duration._
import spray.httpx.SprayJsonSupport
import spray.routing._
import spray.util._

trait CommonServerApi
  extends RichDirectives
  with CoreJsonFormat
  with SprayJsonSupport {

  val commonServerApi = {
    pathPrefix("api") {
      path("shutdown") {
        post {
          complete {
            // Delayed so the OK reply below can complete before the actor system stops.
            in(1000.millis) {
              actorSystem.shutdown()
            }
            OK("Shutting down in 1 second...")
          }
        }
      } ~
      path("echo") {
        get {
          _.complete(OK[String]())
        }
      } ~
      path("stat") {
        get {
          _.complete(Error(message = "Not yet implemented"))
        }
      }
    }
  }
}
