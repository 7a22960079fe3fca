package org.fensaro.zk

import akka.actor._
import akka.pattern.ask
import akka.util.Timeout
import grizzled.slf4j.Logging
import org.apache.zookeeper.KeeperException
import org.apache.zookeeper.Watcher.Event.KeeperState
import org.fensaro.server.Settings
import org.fensaro.zk.EphemeralMessages.{Add, AddListener, GetAsList, RemoveListener}
import org.fensaro.zk.Worker.GetServicesLong
import org.fensaro.zk.ZkCache.Delete
import org.fensaro.zk.ZkMessages._

import scala.concurrent.ExecutionContext.Implicits.global

/**
 * ZK Actor, manages the zk client and deals with events related to the client (disconnected, expired, etc).
 * Also instantiates its child actors: the cache and the work stealing workers.
 * @param ephemeral - ephemeral actor for registration
 */
private[zk] class ZkActor(ephemeral: ActorRef) extends Actor with Logging {
  implicit val timeout = Timeout(Settings.timeout)

  var zkClient: ZkClient = _
  val cache = context.actorOf(Props[ZkCache], "zk-cache")
  val master = context.actorOf(Props(new Worker(cache)).withDispatcher("work-stealing"), "master-work-stealing")
  // create the remaining work stealing workers, the master counts as the first one
  for (x <- 2 to Settings.zkWorkers) {
    debug("zk work stealing actor created: #" + (x - 1))
    context.actorOf(Props(new Worker(cache)).withDispatcher("work-stealing"), s"work-stealing-$x")
  }

  def connect: Unit = {
    // The watcher only messages self, so the reconnect runs inside receive.
    zkClient = new ZkClient(event => {
      if (event.getState == KeeperState.Expired) {
        warn("Zk session has expired, trying to reconnect...")
        self ! Connect
      }
    })
    zkClient.connect()

    // re-create all ephemeral nodes and children listeners in case this is a reconnect
    (ephemeral ? GetAsList).mapTo[List[AnyRef]] foreach { list =>
      info(s"Re-registering all ephemeral nodes and listeners (if any), to register: ${list.size}")
      list foreach (x => self ! x)
    }
  }

  /**
   * A restarted instance starts with zkClient unset, so it reconnects here.
   */
  override def postRestart(reason: Throwable): Unit = connect

  /**
   * Closes the session when the actor stops, and so before a restart connects a new one.
   */
  override def postStop(): Unit = if (zkClient != null) zkClient.disconnect()

  def receive = {
    // connect to zk
    case Connect => connect

    // register in zk
    case x: RegisterData =>
      ephemeral ! Add(x)
      cache ! Delete(None) // invalidate the entire cache on registration
      zkClient.registerData(x.serviceId, x.serviceType, x.data, x.path, x.serverPort)

    // disconnect from zk
    case Disconnect =>
      warn("Disconnect event received!")
      zkClient.disconnect()

    // services discovery
    case x: GetServices =>
      // forward keeps the original sender, so the worker replies straight to the caller.
      master forward GetServicesLong(zkClient, x)

    // a missing path has no children, as ZkClient.serversFor finds no servers there
    case x: GetChildren => sender ! (try zkClient.getChildren(x.path) catch { case e: KeeperException.NoNodeException => Nil })

    case x: OnChildrenChanged =>
      info(s"Registering ZK listener on ${x.path}")
      // armed again on each new session, until f returns false
      zkClient.on(x.path, event => x.f(event) || { ephemeral ! RemoveListener(x); false })
      ephemeral ! AddListener(x)

    // invalidate cache
    case x: InvalidateCache => cache ! Delete(x.path)
  }
}
