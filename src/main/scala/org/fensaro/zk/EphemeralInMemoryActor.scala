package org.fensaro.zk

import akka.actor.Actor
import org.fensaro.zk.EphemeralMessages.{Add, GetAsList}
import org.fensaro.zk.ZkMessages.RegisterData

object EphemeralMessages {
  case class Add(data: RegisterData)
  case object GetAsList
}

/**
 * Keeps every ephemeral registration, once each, so that ZkActor can register them again after
 * a new session.
 */
class EphemeralInMemoryActor extends Actor {
  var registered = List[RegisterData]()

  def receive = {
    case Add(x) => if (!registered.contains(x)) registered :+= x
    case GetAsList => sender ! registered
  }
}
