package org.fensaro

import java.net.{HttpURLConnection, InetSocketAddress, URL}
import java.nio.file.Files
import org.apache.zookeeper.{WatchedEvent, Watcher, ZooKeeper}
import org.apache.zookeeper.server.{ServerCnxnFactory, ZooKeeperServer}

/**
 * A real ZooKeeper server in the test JVM, on the port of src/test/resources/application.conf,
 * a plain client of it, and small helpers for the tests.
 */
object TestZk {
  val server = {
    val dir = Files.createTempDirectory("zk").toFile
    val zks = new ZooKeeperServer(dir, dir, 2000)
    ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 21810), 100).startup(zks)
    zks
  }
  val client = new ZooKeeper("127.0.0.1:21810", 10000, new Watcher { def process(e: WatchedEvent) {} })

  /** Waits up to 10 s for the condition to hold, and tells whether it does. */
  def eventually(condition: => Boolean) = {
    val end = System.currentTimeMillis + 10000
    while (!condition && System.currentTimeMillis < end) Thread.sleep(50)
    condition
  }

  /** The status and body of a request to this machine. */
  def http(port: Int, path: String, method: String = "GET"): (Int, String) = {
    val c = new URL(s"http://127.0.0.1:$port$path").openConnection.asInstanceOf[HttpURLConnection]
    c.setRequestMethod(method)
    val code = c.getResponseCode
    (code, scala.io.Source.fromInputStream(if (code < 400) c.getInputStream else c.getErrorStream).mkString)
  }
}
