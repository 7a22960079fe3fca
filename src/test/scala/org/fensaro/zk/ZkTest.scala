/*
 * Exercises the Zk facade and ZkActor against the embedded ZooKeeper. It covers registering
 * services and raw data, flat and recursive lookups, re-armed child watches, the lookup cache and
 * its invalidation, and registering again after session expiry or an actor restart. owner gives a
 * node's ephemeral session id, or None once the node is gone, and the tests use it to tell which
 * session holds a registration.
 */
package org.fensaro.zk

import akka.actor.Props
import akka.pattern.ask
import java.util.concurrent.atomic.AtomicInteger
import org.apache.zookeeper.CreateMode.EPHEMERAL
import org.apache.zookeeper.ZooDefs.Ids.OPEN_ACL_UNSAFE
import org.fensaro.TestZk._
import org.fensaro.server.{Service, ZkMessage}
import org.fensaro.zk.EphemeralMessages.GetAsList
import org.fensaro.zk.ZkMessages._
import org.junit.Assert._
import org.junit.Test
import scala.collection.JavaConversions._
import scala.concurrent.Await
import spray.json._

class ZkTest {
  import Supervisor.timeout
  server

  def await(x: scala.concurrent.Future[Any]) = Await.result(x, timeout.duration)
  def owner(node: String) = Option(client.exists(node, false)).map(_.getEphemeralOwner)

  @Test def registerService() {
    // a trailing slash is dropped, and each missing level is created
    Zk.registerService(Service("svc", "web", null), "/register/deep/")
    val node = "/register/deep/web/svc@127.0.0.1:18080"
    // A non-zero ephemeral owner means the node belongs to a live session.
    assertTrue(eventually(owner(node).exists(_ != 0)))
    assertEquals(ZkMessage("svc", "http://127.0.0.1:18080", "127.0.0.1", 18080),
      new String(client.getData(node, false, null)).parseJson.convertTo[ZkMessage](Zk.zkMessageJF))
    // the same node registered again is replaced
    Zk.registerService("web", ZkMessage("svc", "u2", "h", 1), "/register/deep")
    assertEquals(List(ZkMessage("svc", "u2", "h", 1)), Zk.serversFor("/register/deep", "web"))
  }

  @Test def registerAndLookUp() {
    Zk.registerData("raw", "text", "plain", "/lookup")
    // The node is named by the id followed by @ and this server's host and port, and it holds the
    // data string as given.
    assertEquals(List(ZkNode("/lookup/text/raw@127.0.0.1:18080", "plain")), Zk.dataFor("/lookup", "text"))
    Zk.registerService("app", ZkMessage("a", "u", "h", 1), "/lookup")
    Zk.registerService("app", ZkMessage("b", "u", "h", 2), "/lookup/nested")
    // Without recursion only the type directly under /lookup is read, so b under /lookup/nested is
    // missed.
    assertEquals(List("a"), Zk.serversFor("/lookup", "app").map(_.name))
    assertEquals(List("a", "b"), Zk.serversForAsJavaList("/lookup", "app", true).toList.map(_.name))
    assertEquals(Nil, Zk.dataFor("/missing", "text", recursive = true))
    assertEquals(List("a", "b"), Zk.serversFor("/", "app", true).map(_.name))
  }

  @Test def watchIsReArmedWhileTrue() {
    val calls = new AtomicInteger
    // f returns true on its first call and false on its second, so the watch fires twice and then
    // stays off.
    Zk.on("/watch/w") { calls.incrementAndGet < 2 }
    Zk.dataFor("/watch", "w") // behind the watch in the actor's mailbox
    assertNotNull(client.exists("/watch/w", false))
    client.create("/watch/w/a", null, OPEN_ACL_UNSAFE, EPHEMERAL)
    assertTrue(eventually(calls.get == 1))
    Thread.sleep(500) // the watch is armed again after f returns
    client.create("/watch/w/b", null, OPEN_ACL_UNSAFE, EPHEMERAL)
    assertTrue(eventually(calls.get == 2))
    client.create("/watch/w/c", null, OPEN_ACL_UNSAFE, EPHEMERAL)
    Thread.sleep(500)
    // The third child arrives after f returned false, so the count stays at 2.
    assertEquals(2, calls.get)
  }

  @Test def lookupCache() {
    Zk.registerData("one", "cached", "1", "/cache")
    assertEquals(1, Zk.dataFor("/cache", "cached").size)
    client.create("/cache/cached/two", "2".getBytes, OPEN_ACL_UNSAFE, EPHEMERAL)
    // The child created directly is unseen, because the first answer is served from the cache.
    assertEquals(1, Zk.dataFor("/cache", "cached").size)
    Zk.zkActor ! InvalidateCache(Some("/cach"))
    // /cach is not a whole segment of /cache in either direction, so the cached lookup survives.
    assertEquals(1, Zk.dataFor("/cache", "cached").size)
    Zk.zkActor ! InvalidateCache(Some("/cache/cached"))
    // /cache/cached lies below the cached /cache lookup, so that entry is dropped and both nodes
    // are read.
    assertEquals(2, Zk.dataFor("/cache", "cached").size)
    client.create("/cache/cached/three", "3".getBytes, OPEN_ACL_UNSAFE, EPHEMERAL)
    Zk.registerData("x", "other", "x", "/elsewhere") // any registration drops the whole cache
    assertEquals(3, Zk.dataFor("/cache", "cached").size)
  }

  @Test def reRegisteredAfterExpiryAndRestart() {
    val calls = new AtomicInteger
    Zk.on("/expiry/w") { calls.incrementAndGet; true }
    Zk.registerData("s", "expiring", "x", "/expiry")
    val node = "/expiry/expiring/s@127.0.0.1:18080"
    assertTrue(eventually(owner(node).isDefined))
    val first = owner(node).get
    // Expiry removes the session's ephemeral nodes, and the node comes back under a new owner once
    // ZkActor registers again.
    server.expire(first)
    assertTrue(eventually(owner(node).exists(_ != first)))
    // the watch runs on no session event, and is armed again on the new session
    assertEquals(0, calls.get)
    client.create("/expiry/w/a", null, OPEN_ACL_UNSAFE, EPHEMERAL)
    assertTrue(eventually(calls.get == 1))
    // a failure restarts the actor, which closes its session, reconnects and registers again
    val second = owner(node).get
    // A path without a leading slash is rejected by the ZooKeeper client, which fails the actor
    // and causes the restart.
    Zk.zkActor ! GetChildren("no/such/path")
    assertTrue(eventually(owner(node).exists(_ != second)))
    // The old session must be closed by the restart, not just replaced.
    assertTrue(eventually(!server.getZKDatabase.getSessions.contains(second)))
    assertEquals(List(ZkNode(node, "x")), Zk.dataFor("/expiry", "expiring"))
    client.create("/expiry/w/b", null, OPEN_ACL_UNSAFE, EPHEMERAL)
    assertTrue(eventually(calls.get == 2))
  }

  @Test(timeout = 30000) def getChildrenAndDisconnect() {
    // with no server to answer, connect stops waiting after the timeout
    val unanswered = new ZkClient() { override val zkConnectionString = "127.0.0.1:1" }
    unanswered.connect()
    assertFalse(unanswered.zk.getState.isConnected)
    unanswered.disconnect()

    // A separate ephemeral store and ZkActor, under their own names, keep this test apart from the
    // shared Zk actors.
    val ephemeral = Supervisor.actorOf(Props[EphemeralInMemoryActor], "ephemeral-other")
    val zkActor = Supervisor.actorOf(Props(new ZkActor(ephemeral)), "zk-other")
    zkActor ! Connect
    val data = RegisterData("n", "listed", "x", "/children", 1)
    zkActor ! data
    // Sending the same data twice still leaves one child node and one stored entry.
    zkActor ! data
    assertEquals(List("n@127.0.0.1:1"), await(zkActor ? GetChildren("/children/listed")))
    // A parent that does not exist gives an empty list rather than an error.
    assertEquals(Nil, await(zkActor ? GetChildren("/children/none")))
    assertEquals(List(data), await(ephemeral ? GetAsList))
    zkActor ! Disconnect
    // Disconnect closes the session, so its ephemeral node disappears.
    assertTrue(eventually(owner("/children/listed/n@127.0.0.1:1").isEmpty))
  }
}
