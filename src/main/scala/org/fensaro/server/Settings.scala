/*
 * Loads the application config once when the object is first used, checks it against the reference
 * defaults, and derives the server address, ZooKeeper settings and request timeout from it. All
 * values are fixed at initialization and logged right after they are computed.
 */
package org.fensaro.server

import com.typesafe.config.ConfigFactory
import grizzled.slf4j.Logging
import scala.collection.JavaConversions._

/** Settings and configuration */
object Settings extends Logging {
  val config = {
    val conf = ConfigFactory.load()
    // checkValid throws a ConfigException if a key from the reference config is missing or has the
    // wrong type.
    conf.checkValid(ConfigFactory.defaultReference())
    conf
  }
  
  val serverHost = if (config.hasPath("server.host")) config.getString("server.host") else localIP
  /**
   * A non-null PORT environment variable takes priority over server.port.
   */
  val serverPort = System.getenv("PORT") match {
      case env if env == null =>
        config.getInt("server.port")
      case env =>
        logger.warn("System Environment Variable PORT is defined, we use it instead of everything else for server.port (this is done for Heroku deployment)")
        // A non-numeric PORT throws NumberFormatException during initialization.
        env.toInt
    }
  
  val zkServers = config getStringList "zk.servers"
  val zkSkip = config getBoolean "zk.skip"
  val zkPath = config getString "zk.path"
  val zkWorkers = config getInt "zk.workers"
  
  val timeout = config getInt "timeout"
  
  /**
   * For example, a timeout of 5000 becomes the Duration "5000 ms".
   */
  val duration = scala.concurrent.duration.Duration("%s ms" format timeout)
  
  def serverUrl(serverHost: String = serverHost, serverPort: Int = serverPort) = s"http://${serverHost}:${serverPort}"
      
  def printedConfig = Map(
    "zk.servers" -> zkServers, "zk.skip" -> zkSkip, "zk.path" -> zkPath, "zk.workers" -> zkWorkers,
    "serverUrl" -> serverUrl(), "timeout" -> timeout)
  
  // This runs during object initialization, so it must stay below the vals it reads, or they would
  // still be null or zero.
  printedConfig foreach { x =>
    info("CONFIG: %s = %s" format (x._1, x._2))
  }

  /** 
   * Local IP address finder: first non-loopback IPv4 address, or 0.0.0.0 if none
   */
  def localIP = {
    import java.net.{ NetworkInterface, Inet4Address }
    val ips = (for {
      networkInterface <- NetworkInterface.getNetworkInterfaces
      inetAddress <- networkInterface.getInetAddresses
      if !inetAddress.isLoopbackAddress && inetAddress.isInstanceOf[Inet4Address]
    } yield inetAddress.getHostAddress).toList
    if (ips.size == 0) {
      error("There is no network available (is it even possible?), continue on your own risk! Using 0.0.0.0 as default")
      "0.0.0.0"
    } else {
      // When there are several addresses, the first one in interface enumeration order wins.
      if (ips.size > 1) {
        warn(s"More than one local IP address found: ${ips}, taking the first one!")
      }
      info(s"Local IP address acquired: ${ips.head}")
      ips.head
    }
  }

}
