package org.fensaro.server

/**
 * Starts this server: its common API, registered in ZooKeeper as type "server".
 */
object Main extends App {
  SprayBoot.startServices(List(Service(name = "FensaRo", serviceType = "server", route = SprayBoot.commonServerApi)))
  // /api/shutdown ends the program, so its ZooKeeper session and registration go too
  SprayBoot.actorRefFactory.registerOnTermination(System.exit(0))
}
