package org.fensaro.zk

import akka.actor.Actor
import org.fensaro.zk.EphemeralMessages.{Add, AddListener, GetAsList, RemoveListener}
import org.fensaro.zk.ZkMessages.{OnChildrenChanged, RegisterData}

object EphemeralMessages {
  case class Add(data: RegisterData)
  case class AddListener(listener: OnChildrenChanged)
  case class RemoveListener(listener: OnChildrenChanged)
  case object GetAsList
}

/**
 * Keeps every ephemeral registration, once each, and every children listener still armed, so
 * that ZkActor can register them again after a new session.
 */
class EphemeralInMemoryActor extends Actor {
  var registered = List[RegisterData]()
  // listeners are told apart by identity, as two may watch the same path
  var listeners = List[OnChildrenChanged]()

  def receive = {
    case Add(x) => if (!registered.contains(x)) registered :+= x
    case AddListener(x) => if (!listeners.exists(_ eq x)) listeners :+= x
    case RemoveListener(x) => listeners = listeners.filterNot(_ eq x)
    case GetAsList => sender ! (registered ++ listeners)
  }
}
