/*
 * Runs the server as Main does, and a separate route in its own actor system, against the embedded
 * ZooKeeper. It then checks registration, the common API, discovery, method override and settings
 * over HTTP. Each server starts lazily on first use, and only once per JVM, so the tests can run
 * in any order.
 */
package org.fensaro.server

import akka.actor.ActorSystem
import org.fensaro.TestZk._
import org.junit.Assert._
import org.junit.Test
import spray.json._

object ServerTest {
  // this server as Main starts it, once for the tests here
  lazy val port = {
    SprayBoot.startServices(List(Service(name = "FensaRo", serviceType = "server", route = SprayBoot.commonServerApi)))
    // Polls the echo endpoint until it answers, so tests do not race the bind.
    assertTrue(eventually(util.Try(http(Settings.serverPort, "/api/echo")).isSuccess))
    Settings.serverPort
  }
  // a route of its own with SprayBoot.start, in another actor system
  lazy val otherPort = {
    import SprayBoot._
    val route = path("m") { put { complete("put") } ~ get { complete("get") } }
    SprayBoot.start(route, ActorSystem("other"), 18081)
    assertTrue(eventually(util.Try(http(18081, "/api/echo")).isSuccess))
    18081
  }
}

class ServerTest {
  import ServerTest._
  // Touching server starts the embedded ZooKeeper before any test runs.
  server

  def json(port: Int, path: String) = {
    val (code, body) = http(port, path)
    assertEquals(200, code)
    body.parseJson
  }

  @Test def startRegistersTheServer() {
    port
    val node = "/fensaro/server/FensaRo@127.0.0.1:18080"
    // The node name is the service name followed by @, host and port; it is polled for because it
    // may not exist right after start.
    assertTrue(eventually(client.exists(node, false) != null))
    assertEquals("""{"name":"FensaRo","url":"http://127.0.0.1:18080","host":"127.0.0.1","port":18080}""".parseJson,
      new String(client.getData(node, false, null)).parseJson)
  }

  @Test def echo() {
    assertEquals("""{"ok":true,"message":""}""".parseJson, json(port, "/api/echo"))
  }

  @Test def stat() {
    assertEquals("""{"ok":false,"code":500,"message":"Not yet implemented"}""".parseJson, json(port, "/api/stat"))
  }

  @Test def discoveryListsTheServersOfAType() {
    assertEquals("""{"ok":true,"message":[{"name":"FensaRo","url":"http://127.0.0.1:18080","host":"127.0.0.1","port":18080}]}""".parseJson,
      json(port, "/zk/service/server"))
    assertEquals("""{"ok":true,"message":[]}""".parseJson, json(port, "/zk/service/nothing"))
  }

  @Test def methodOverride() {
    assertEquals((200, "put"), http(otherPort, "/m?_method=put"))
    assertEquals((200, "get"), http(otherPort, "/m"))
    // Overriding to a method the route does not accept gives 400 instead of the GET answer.
    assertEquals(400, http(port, "/api/echo?_method=post")._1)
  }

  @Test def startServesTheRouteBesideTheCommonApiOnly() {
    assertEquals((200, "get"), http(otherPort, "/m"))
    assertEquals("""{"ok":true,"message":""}""".parseJson, json(otherPort, "/api/echo"))
    // Discovery under /zk belongs to commonServerApi, so a server built with start answers 404
    // there.
    assertEquals(404, http(otherPort, "/zk/service/server")._1)
  }

  @Test def settings() {
    // PORT (18080, from pom.xml) wins over server.port (18079, application.conf)
    assertEquals(18080, Settings.serverPort)
    assertEquals(scala.concurrent.duration.Duration(3000, "ms"), Settings.duration)
  }
}
