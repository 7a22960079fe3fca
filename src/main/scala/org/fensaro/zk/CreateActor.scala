/*
 * Bundles Akka Props with a name, the two arguments that actorOf takes.
 */
package org.fensaro.zk

import akka.actor.Props

case class CreateActor(actorType: Props, name: String)
