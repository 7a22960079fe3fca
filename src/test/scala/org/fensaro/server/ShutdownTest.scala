/*
 * Starts the server with zk.skip set and checks that discovery is absent. It then checks that a
 * POST override of /api/shutdown ends the actor system and closes the port, and that nothing was
 * written to ZooKeeper.
 */
package org.fensaro.server

import java.net.ConnectException
import org.fensaro.TestZk._
import org.junit.Assert._
import org.junit.Test
import scala.concurrent.duration._
import spray.json._

class ShutdownTest {
  @Test def shutdownWithZkSkip() {
    // read by Settings, which this JVM has not loaded yet
    System.setProperty("zk.skip", "true")
    server
    SprayBoot.startServices(List(Service(name = "FensaRo", serviceType = "server", route = SprayBoot.commonServerApi)))
    assertTrue(eventually(util.Try(http(18080, "/api/echo")).isSuccess))
    assertEquals(404, http(18080, "/zk/service/server")._1)

    val (code, body) = http(18080, "/api/shutdown?_method=post")
    assertEquals(200, code)
    assertEquals("""{"ok":true,"message":"Shutting down in 1 second..."}""".parseJson, body.parseJson)
    // Once the actor system has ended, connecting to the port must be refused.
    SprayBoot.actorRefFactory.awaitTermination(10.seconds)
    assertTrue(util.Try(http(18080, "/api/echo")).failed.get.isInstanceOf[ConnectException])
    // with zk.skip nothing touched ZooKeeper
    assertNull(client.exists("/fensaro", false))
  }
}
