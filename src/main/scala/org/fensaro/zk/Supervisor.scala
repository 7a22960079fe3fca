/*
 * Starts one actor system with a single supervisor, and creates actors as its children by asking
 * it and blocking until the new reference comes back, so any child that throws is restarted.
 */
package org.fensaro.zk

import akka.actor.SupervisorStrategy.Restart
import akka.actor._
import akka.pattern.ask
import akka.util.Timeout
import grizzled.slf4j.Logging
import org.fensaro.server.Settings

import scala.concurrent.Await

object Supervisor {
  implicit val timeout = Timeout(Settings.timeout)

  val actorSystem = ActorSystem("zk-actor-system")
  val supervisor = actorSystem.actorOf(Props[Supervisor], "zk-actor-supervisor")

  def actorOf(actorType: Props, name: String) = {
    // Blocks the caller for up to Settings.duration, while the ask itself times out after
    // Settings.timeout.
    Await.result(supervisor ? CreateActor(actorType, name), Settings.duration).asInstanceOf[ActorRef]
  }
}
/**
 * Supervising actor for all ZK actors, provides failure handling.
 */
class Supervisor extends Actor with Logging {

  // in case of failure restart the child actor
  override val supervisorStrategy = OneForOneStrategy() {
    // Any throwable restarts only the failing child, leaving its siblings running.
    case e: Throwable =>
      warn("Supervised actor restarted: %s due to %s".format(sender, e.getMessage))
      Restart
  }

  def receive = {
    case CreateActor(actorType, name) =>
      val actorRef = context.actorOf(actorType, name)
      info(s"Supervised actor created: $actorRef")
      // This reply completes the ask in actorOf.
      sender ! actorRef
  }
}
