/*
 * Answers service lookups for a given ZkClient. It asks the ZkCache actor first and queries
 * ZooKeeper through the client only on a miss, storing that result back in the cache for later
 * lookups.
 */
package org.fensaro.zk

import akka.actor.{Actor, ActorRef}
import akka.pattern.ask
import akka.util.Timeout
import org.fensaro.server.Settings
import org.fensaro.zk.Worker.GetServicesLong
import org.fensaro.zk.ZkMessages.GetServices
import scala.concurrent.Await

object Worker {
  case class GetServicesLong(zkClient: ZkClient, getServices: GetServices)
}

/**
 * Work stealing worker: answers a lookup with its List[ZkNode], from the cache when it is there.
 */
class Worker(cache: ActorRef) extends Actor {
  implicit val timeout = Timeout(Settings.timeout)

  def receive = {
    case GetServicesLong(zkClient, x) =>
      // Blocks this actor until the cache replies; if Settings.duration passes first, Await throws
      // and the message fails.
      val cached = Await.result(cache ? ZkCache.Get(x), Settings.duration).asInstanceOf[Option[List[ZkNode]]]
      sender ! cached.getOrElse {
        val nodes = zkClient.serversFor(x.path, x.serviceType, x.recursive)
        cache ! ZkCache.Put(x, nodes)
        nodes
      }
  }
}
