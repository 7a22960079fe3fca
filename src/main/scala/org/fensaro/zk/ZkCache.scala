package org.fensaro.zk

import akka.actor.Actor
import org.fensaro.zk.ZkCache.{Delete, Get, Put}
import org.fensaro.zk.ZkMessages.GetServices

object ZkCache {
  case class Get(key: GetServices)
  case class Put(key: GetServices, nodes: List[ZkNode])
  /** None drops the whole cache, Some(path) the lookups on that path's branch. */
  case class Delete(path: Option[String])
}

/**
 * In-memory cache of service lookups, answers Get with an Option of the cached nodes.
 */
class ZkCache extends Actor {
  var cache = Map[GetServices, List[ZkNode]]()

  def receive = {
    case Get(key) => sender ! cache.get(key)
    case Put(key, nodes) => cache += key -> nodes
    case Delete(None) => cache = Map()
    case Delete(Some(path)) =>
      // one path lies under the other, segment by segment
      def branch(a: String, b: String) = (a + "/").startsWith(b + "/")
      cache = cache.filterNot { case (k, _) => branch(k.path, path) || branch(path, k.path) }
  }
}
