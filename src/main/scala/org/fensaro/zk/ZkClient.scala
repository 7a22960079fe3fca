/*
 * Keeps one ZooKeeper session and uses it as a service registry. connect() opens the session and
 * blocks on a latch that process() releases when SyncConnected arrives, and process() passes every
 * session event on to the watcher given to the constructor. Services register as ephemeral nodes
 * named id@host:port under path/type, with any missing persistent parents created first. Lookups
 * read the data of those nodes into ZkNode values. on() keeps a watch on a node's children.
 */
package org.fensaro.zk

import java.util.concurrent.{CountDownLatch, TimeUnit}
import org.apache.zookeeper._
import grizzled.slf4j.Logging

import collection.JavaConversions._
import org.fensaro.server.Settings

private[zk] class ZkClient(watcher: (WatchedEvent) => Unit = {_ => }) extends Watcher with Logging {

  import Watcher.Event.KeeperState._
  import ZooDefs.Ids._
  import CreateMode._

  val zkConnectionString = Settings.zkServers.mkString(",")
  /**
   * Starts at zero so that a countDown in process() before connect() does nothing; connect() swaps
   * in a fresh latch of one for each attempt.
   */
  var connectedSignal = new CountDownLatch(0)
  var zk: ZooKeeper = null

  def connect() {
    connectedSignal = new CountDownLatch(1)
    zk = new ZooKeeper(zkConnectionString, 5000, this)
    // Waits up to Settings.timeout for process() to see SyncConnected; the client goes on trying
    // after that.
    if (connectedSignal.await(Settings.timeout, TimeUnit.MILLISECONDS))
      info("Connection with Zookeeper has been successfully established")
    else
      warn("No connection with Zookeeper at %s yet, still trying".format(zkConnectionString))
  }

  def disconnect() {
    zk.close()
  }

  override def process(event: WatchedEvent) {
    info("ZK event received: " + event)
    if (event.getState == SyncConnected) {
      connectedSignal.countDown()
    }

    if (event.getState == Expired) {
      warn("Current session expired with ZK, this ZK object is no longer valid!")
    }

    watcher(event)
  }

  /**
   * A trailing slash on path is dropped before joining, so "/svc/" and "/svc" with "web" both give
   * "/svc/web". Because name has no default, the default path applies only when name is passed by
   * name.
   */
  def fullPath(path: String = Settings.zkPath, name: String) = "%s/%s".format(if (path.endsWith("/")) path.init else path, name)

  def registerData(serviceId: String, serviceType: String, data: String, path: String, serverPort: Int = Settings.serverPort) {
    ensureGroup(path, serviceType)

    // For example, path "/svc", type "web" and id "s1" give "/svc/web/s1@<serverHost>:<port>".
    val node = "%s/%s@%s:%d".format(fullPath(path, serviceType), serviceId, Settings.serverHost, serverPort)
    info("Registering service: %s".format(node))

    try {
      zk.create(node, data.getBytes(), OPEN_ACL_UNSAFE, EPHEMERAL)
    } catch {
      case e: KeeperException.NodeExistsException => {
        warn("Node %s exists, deleting existing node, and re-registering!".format(node))
        // A version of -1 deletes whatever version is there, and the recursive call tries the
        // create again.
        zk.delete(node, -1)
        registerData(serviceId, serviceType, data, path, serverPort)
      }
    }
  }

  def serversFor(path: String, serviceType: String, recursive: Boolean): List[ZkNode] = {
    try {
      val services = findServers(path, serviceType)
      // Walks every child of path, so results from nested groups come after the direct servers.
      val children = if (recursive)
        zk.getChildren(path, false).toList.map(x => serversFor(fullPath(path, x), serviceType, recursive)).flatten
      else
        List()
      services ::: children
    } catch {
      case e: KeeperException.NoNodeException => List()
    }
  }

  def getChildren(path: String) = zk.getChildren(path, false).toList

  def getTypes(path: String = Settings.zkPath): List[String] = {
    val children = getChildren(path)
    // An ephemeral owner of zero marks a persistent node, and persistent children count as groups.
    val noEphemeral = children.filter(x => zk.exists(fullPath(path, x), false).getEphemeralOwner == 0)
    // A path with no persistent children is returned as a type itself; for example, "/svc" whose
    // only child is "web", holding only ephemeral nodes, gives List("/svc/web").
    if (noEphemeral.isEmpty) List(path) else noEphemeral.flatMap(x => getTypes(fullPath(path, x)))
  }

  def on(path: String, f: WatchedEvent => Boolean) {
    val watcher = new Watcher {
      def process(event: WatchedEvent) {
        // ZooKeeper watches fire only once, so the watch is re-armed while f returns true. Session
        // events (type None) are no change of the children: f is not run for them.
        if (event.getType != Watcher.Event.EventType.None && f(event)) on(path, f)
      }
    }
    if (zk.exists(path, false) == null) {
      // For "/a/b" the split gives "", "a" and "b", so the parent is "/a" and the group is "b".
      val split = path.split("/")
      ensureGroup(split.init.mkString("/"), split.last)
    }
    zk.getChildren(path, watcher)
  }

  def ensureGroup(path: String, groupName: String) {
    val zkpath = fullPath(path, groupName)
    val stat = zk.exists(zkpath, false)

    if (stat == null) {
      // Builds the path one segment at a time, creating each missing level as a persistent node;
      // the empty starting item is skipped.
      def createNode(item: String, node: List[String]) {
        if (!item.isEmpty) {
          val stat = zk.exists(item, false)
          if (stat == null) {
            warn("There is no %s znode. Creating new (PERSISTENT) one!".format(item))
            zk.create(item, null, OPEN_ACL_UNSAFE, PERSISTENT)
          } else debug("znode %s already exists, skipping".format(item))
        }
        node match {
          case x :: xs => createNode(item + "/" + x, xs)
          case Nil =>
        }
      }

      // The leading slash is stripped so that the split does not yield an empty first segment.
      val node = if (zkpath.startsWith("/")) zkpath.substring(1) else zkpath
      createNode("", node.split('/').toList)
    }
  }

  private def findServers(path: String, serviceType: String): List[ZkNode] = {
    try {
      val node = fullPath(path, serviceType)
      zk.getChildren(node, false).toList.map(x => {
        val data = zk.getData(node + "/" + x, false, null)
        data match {
          // Children with null data give no ZkNode.
          case null => List()
          case _ => List(new ZkNode(node + "/" + x, new String(data)))
        }
      }).flatten
    } catch {
      case e: KeeperException.NoNodeException => List()
    }
  }

}
