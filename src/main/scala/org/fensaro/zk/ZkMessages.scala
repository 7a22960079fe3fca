/*
 * Declares the messages ZkActor handles, covering connection, registration, lookups, child watches
 * and cache invalidation.
 */
package org.fensaro.zk

import org.apache.zookeeper.WatchedEvent

/**
 * Messages understood by ZkActor.
 */
object ZkMessages {
  case object Connect
  case object Disconnect
  case class RegisterData(serviceId: String, serviceType: String, data: String, path: String, serverPort: Int)
  case class GetServices(path: String, serviceType: String, recursive: Boolean)
  case class GetChildren(path: String)
  /**
   * f sits in a second parameter list, so case-class equality and hashing use the path alone.
   */
  case class OnChildrenChanged(path: String)(val f: WatchedEvent => Boolean)
  case class InvalidateCache(path: Option[String])
}
