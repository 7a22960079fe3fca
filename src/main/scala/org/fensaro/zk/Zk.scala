/*
 * Provides a service registry that forwards every call as a message to one actor. Registration and
 * watches are sent without waiting; lookups block until the actor replies or the configured
 * duration runs out. Services are stored as compact JSON ZkMessage strings and parsed back when
 * read.
 */
package org.fensaro.zk

import akka.actor.Props
import spray.json._
import org.fensaro.server.ZkJsonFormat
import org.fensaro.server.ZkMessage
import org.fensaro.server.Service
import akka.pattern.ask
import org.fensaro.server.Settings
import scala.concurrent.Await

object Zk extends ZkJsonFormat {
  import scala.collection.JavaConversions.seqAsJavaList
  import ZkMessages._
  import Supervisor.timeout
  import Settings.duration

  val ephemeral = Supervisor.actorOf(Props[EphemeralInMemoryActor], "ephemeral-storage")
  /**
   * The storage actor is created first because ZkActor takes its reference at construction.
   */
  val zkActor = Supervisor.actorOf(Props(new ZkActor(ephemeral)), "zk")

  // Sent once when the object is first used, so later messages queue behind it.
  zkActor ! Connect

  /**
   * Watch for changes on node and perform f when node change
   */
  def on(path: String)(f: => Boolean) {
    // The event is ignored, and f is by-name, so it is re-evaluated on each callback.
    zkActor ! OnChildrenChanged(path){ event =>
      f
    }
  }
  
  def registerData(serviceId: String,
    serviceType: String,
    data: String,
    path: String = Settings.zkPath,
    serverPort: Int = Settings.serverPort) {
    zkActor ! RegisterData(serviceId, serviceType, data, path, serverPort)
  }

  def dataFor(path: String = Settings.zkPath, serviceType: String, recursive: Boolean = false): List[ZkNode] = {
    // Blocks the calling thread and throws if no reply arrives within duration.
    Await.result(zkActor ? GetServices(path, serviceType, recursive), duration).asInstanceOf[List[ZkNode]]
  }
  def registerService(s: Service, path: String = Settings.zkPath, serverPort: Int = Settings.serverPort) {
    registerData(s.name, s.serviceType, ZkMessage(s.name,
      Settings.serverUrl(serverPort = serverPort),
      Settings.serverHost,
      serverPort).toJson.compactPrint, path, serverPort)
  }

  def serversFor(path: String = Settings.zkPath, serviceType: String, recursive: Boolean = false): List[ZkMessage] = {
    // Throws if any node's data is not a JSON ZkMessage.
    dataFor(path, serviceType, recursive).map(_.data.asJson.convertTo[ZkMessage])
  }
  
  def registerService(serviceType: String, data: ZkMessage, path: String){
    // The server port falls back to Settings.serverPort.
    registerData(data.name, serviceType, data.toJson.compactPrint, path)
  }
  def serversForAsJavaList(path: String, serviceType: String, recursive: Boolean): java.util.List[ZkMessage] = {
    seqAsJavaList(serversFor(path, serviceType, recursive))
  }
}
