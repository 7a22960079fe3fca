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
    Zk.registerService(Service("svc", "job7", null), "/t7/deep/")
    val node = "/t7/deep/job7/svc@127.0.0.1:18080"
    assertTrue(eventually(owner(node).exists(_ != 0)))
    assertEquals(ZkMessage("svc", "http://127.0.0.1:18080", "127.0.0.1", 18080),
      new String(client.getData(node, false, null)).parseJson.convertTo[ZkMessage](Zk.zkMessageJF))
    // the same node registered again is replaced
    Zk.registerService("job7", ZkMessage("svc", "u2", "h", 1), "/t7/deep")
    assertEquals(List(ZkMessage("svc", "u2", "h", 1)), Zk.serversFor("/t7/deep", "job7"))
  }

  @Test def registerAndLookUp() {
    Zk.registerData("raw", "job9", "plain", "/t9")
    assertEquals(List(ZkNode("/t9/job9/raw@127.0.0.1:18080", "plain")), Zk.dataFor("/t9", "job9"))
    Zk.registerService("job9m", ZkMessage("a", "u", "h", 1), "/t9")
    Zk.registerService("job9m", ZkMessage("b", "u", "h", 2), "/t9/nested")
    assertEquals(List("a"), Zk.serversFor("/t9", "job9m").map(_.name))
    assertEquals(List("a", "b"), Zk.serversForAsJavaList("/t9", "job9m", true).toList.map(_.name))
    assertEquals(Nil, Zk.dataFor("/missing", "job9", recursive = true))
    assertEquals(List("a", "b"), Zk.serversFor("/", "job9m", true).map(_.name))
  }

  @Test def watchIsReArmedWhileTrue() {
    val calls = new AtomicInteger
    Zk.on("/t10/w") { calls.incrementAndGet < 2 }
    Zk.dataFor("/t10", "w") // behind the watch in the actor's mailbox
    assertNotNull(client.exists("/t10/w", false))
    client.create("/t10/w/a", null, OPEN_ACL_UNSAFE, EPHEMERAL)
    assertTrue(eventually(calls.get == 1))
    Thread.sleep(500) // the watch is armed again after f returns
    client.create("/t10/w/b", null, OPEN_ACL_UNSAFE, EPHEMERAL)
    assertTrue(eventually(calls.get == 2))
    client.create("/t10/w/c", null, OPEN_ACL_UNSAFE, EPHEMERAL)
    Thread.sleep(500)
    assertEquals(2, calls.get)
  }

  @Test def lookupCache() {
    Zk.registerData("one", "job11", "1", "/t11")
    assertEquals(1, Zk.dataFor("/t11", "job11").size)
    client.create("/t11/job11/two", "2".getBytes, OPEN_ACL_UNSAFE, EPHEMERAL)
    assertEquals(1, Zk.dataFor("/t11", "job11").size)
    Zk.zkActor ! InvalidateCache(Some("/t1"))
    assertEquals(1, Zk.dataFor("/t11", "job11").size)
    Zk.zkActor ! InvalidateCache(Some("/t11/job11"))
    assertEquals(2, Zk.dataFor("/t11", "job11").size)
    client.create("/t11/job11/three", "3".getBytes, OPEN_ACL_UNSAFE, EPHEMERAL)
    Zk.registerData("x", "other", "x", "/elsewhere") // any registration drops the whole cache
    assertEquals(3, Zk.dataFor("/t11", "job11").size)
  }

  @Test def reRegisteredAfterExpiryAndRestart() {
    val calls = new AtomicInteger
    Zk.on("/t12/w") { calls.incrementAndGet; true }
    Zk.registerData("s", "job12", "x", "/t12")
    val node = "/t12/job12/s@127.0.0.1:18080"
    assertTrue(eventually(owner(node).isDefined))
    val first = owner(node).get
    server.expire(first)
    assertTrue(eventually(owner(node).exists(_ != first)))
    // the watch runs on no session event, and is armed again on the new session
    assertEquals(0, calls.get)
    client.create("/t12/w/a", null, OPEN_ACL_UNSAFE, EPHEMERAL)
    assertTrue(eventually(calls.get == 1))
    // a failure restarts the actor, which closes its session, reconnects and registers again
    val second = owner(node).get
    Zk.zkActor ! GetChildren("no/such/path")
    assertTrue(eventually(owner(node).exists(_ != second)))
    assertTrue(eventually(!server.getZKDatabase.getSessions.contains(second)))
    assertEquals(List(ZkNode(node, "x")), Zk.dataFor("/t12", "job12"))
    client.create("/t12/w/b", null, OPEN_ACL_UNSAFE, EPHEMERAL)
    assertTrue(eventually(calls.get == 2))
  }

  @Test(timeout = 30000) def getChildrenAndDisconnect() {
    // with no server to answer, connect stops waiting after the timeout
    val unanswered = new ZkClient() { override val zkConnectionString = "127.0.0.1:1" }
    unanswered.connect()
    assertFalse(unanswered.zk.getState.isConnected)
    unanswered.disconnect()

    val ephemeral = Supervisor.actorOf(Props[EphemeralInMemoryActor], "ephemeral-13")
    val zkActor = Supervisor.actorOf(Props(new ZkActor(ephemeral)), "zk-13")
    zkActor ! Connect
    val data = RegisterData("n", "job13", "x", "/t13", 1)
    zkActor ! data
    zkActor ! data
    assertEquals(List("n@127.0.0.1:1"), await(zkActor ? GetChildren("/t13/job13")))
    assertEquals(Nil, await(zkActor ? GetChildren("/t13/none")))
    assertEquals(List(data), await(ephemeral ? GetAsList))
    zkActor ! Disconnect
    assertTrue(eventually(owner("/t13/job13/n@127.0.0.1:1").isEmpty))
  }
}
