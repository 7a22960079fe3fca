package org.fensaro.server

import org.fensaro.zk.Zk
import akka.io.IO
import spray.can.Http
import spray.util.actorSystem
import spray.routing.{Directive0, HttpService, Route, ValidationRejection}
import spray.http.HttpMethods
import akka.actor.{Actor, ActorSystem, Props}
import grizzled.slf4j.Logging
import scala.concurrent.duration.FiniteDuration

trait RichDirectives extends HttpService {

  /**
  Enhances the spray-routing default 'get' directive so that a GET request is rejected
  whenever the _method query parameter is present
  */
  override val get: Directive0 = {
    import shapeless._
    method(HttpMethods.GET) & extract(_.request.uri.query.get("_method")).flatMap[HNil] {
      case Some(_) ⇒ reject(ValidationRejection("GET method with _method query param defined"))
      case _ ⇒ pass
    }
  }

  /**
  Enhances the spray-routing default 'post' directive with the capability to be invoked via GET request if the
  '_method=post' query parameter is passed
  */
  override val post: Directive0 = {
    import shapeless._
    method(HttpMethods.POST) | (method(HttpMethods.GET) & parameter('_method ! "post"))
  }

  /**
  Enhances the spray-routing default 'put' directive with the capability to be invoked via GET request if the
  '_method=put' query parameter is passed
  */
  override val put: Directive0 = {
    import shapeless._
    method(HttpMethods.PUT) | (method(HttpMethods.GET) & parameter('_method ! "put"))
  }

  /**
  Enhances the spray-routing default 'delete' directive with the capability to be invoked via GET request if the
  '_method=delete' query parameter is passed
  */
  override val delete: Directive0 = {
    import shapeless._
    method(HttpMethods.DELETE) | (method(HttpMethods.GET) & parameter('_method ! "delete"))
  }

  override val head: Directive0 = {
    import shapeless._
    method(HttpMethods.HEAD) | (method(HttpMethods.GET) & parameter('_method ! "head"))
  }

  val trace: Directive0 = {
    import shapeless._
    method(HttpMethods.TRACE) | (method(HttpMethods.GET) & parameter('_method ! "trace"))
  }

  override val options: Directive0 = {
    import shapeless._
    method(HttpMethods.OPTIONS) | (method(HttpMethods.GET) & parameter('_method ! "options"))
  }

  /**
   * Shorthand for akka.actor.Scheduler.scheduleOnce method
   * @param duration duration to wait before execute the body
   * @param body code to execute
   * @tparam U specify return type of the body. It will be discarded.
   */
  def in[U](duration: FiniteDuration)(body: => U) {
    actorSystem.scheduler.scheduleOnce(duration, new Runnable { def run() { body } })(actorSystem.dispatcher)
  }
}

case class Service(name:String, serviceType:String, route:Route, system:ActorSystem = SprayBoot.actorRefFactory) extends RichDirectives {
  implicit def actorRefFactory = system
}

class RootServiceActor(route:Route) extends Actor with HttpService {
  def receive = runRoute(route)
  def actorRefFactory = context
}

object SprayBoot extends RichDirectives with Logging with CommonServerApi with ZkServiceApi {
  implicit val actorRefFactory = ActorSystem("rugcoserver")

  def startServices(services:List[Service],
                    actorSystem:ActorSystem = actorSystem,
                    serverPort:Int = Settings.serverPort) {
    val servicesPlusZK: List[Service] = {
      if (!Settings.zkSkip) {
        services.foreach( Zk.registerService(_, serverPort = serverPort) )
        Service(name = "FensaRo-ZK", serviceType = "zk", route = zkServiceApi) :: services
      } else services
    }
    val route = servicesPlusZK.map(_.route).reduce(_ ~ _)
    start(route, actorSystem, serverPort)
  }

  def start(route: Route,
            actorSystem:ActorSystem = actorSystem,
            serverPort:Int = Settings.serverPort) {
    val id = actorSystem.name
    val rootService = actorSystem.actorOf(Props(new RootServiceActor(route ~ commonServerApi)), "http-root-actor:" + id)
    info("Starting Spray-Can server on %s:%d".format("0.0.0.0", serverPort))
    IO(Http)(actorSystem) ! Http.Bind(rootService, "0.0.0.0", serverPort)
  }
}
