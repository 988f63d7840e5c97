package com.avast.netty.rmi.example

import java.rmi.RemoteException

import com.avast.cloud.FrameServer
import com.avast.netty.rmi.client.RemoteAddress
import com.avast.netty.rmi.syringe.{NettyRmiClient, NettyRmiServer}
import com.avast.syringe.config.perspective.SyringeBuilder

/** The remote interface of the example. */
trait Greeter {
  @throws[RemoteException]
  def greet(name: String): String
}

/** The example's provider: greets a name and refuses a blank one. */
class FriendlyGreeter extends Greeter {
  def greet(name: String): String =
    if (name.trim.isEmpty) throw new IllegalArgumentException("a name must not be blank") else s"Hello, $name"
}

case class LoopbackAddress(port: Int) extends RemoteAddress {
  def getHost: String = "127.0.0.1"
  def getPort: Integer = port
}

/**
 * `server PORT` serves a FriendlyGreeter on 127.0.0.1:PORT until stopped; `client PORT NAME...` calls it
 * once per NAME and prints each answer, or the message of the exception that came back.
 */
object Example extends NettyRmiServer with NettyRmiClient {
  def main(args: Array[String]): Unit = args.toList match {
    case "server" :: port :: Nil =>
      val handler = rmiRequestHandler
        .providerPool(rmiProviderPool.addToProviders(new SyringeBuilder[Greeter](classOf[FriendlyGreeter])))
        .build
      val server = new FrameServer("127.0.0.1", port.toInt, handler)
      println(s"listening on 127.0.0.1:${server.start()}")
      Thread.currentThread.join()
    case "client" :: port :: names =>
      val factory = remoteProxyFactory
        .rmiProxyRequestHandlerPool(rmiProxyRequestHandlerPool.configuration(remoteConnectionConfiguration))
        .rmiMonitoringService(metricsRmiMonitoringService.remoteSystemName("example"))
        .build
      val greeter = factory.createProxy(classOf[Greeter], LoopbackAddress(port.toInt))
      for (name <- names) println(try greeter.greet(name) catch { case e: Exception => e.getMessage })
    case _ =>
      System.err.println("usage: server PORT | client PORT NAME...")
  }
}
