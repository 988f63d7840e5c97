package com.avast.netty.rmi.server

import java.io.IOException
import java.net.InetSocketAddress

import com.avast.cloud.FrameServer
import com.avast.cloud.proxy.SocketTunnelEndPoint
import com.avast.netty.rmi.{ProviderDescriptor, RemoteCallRequest, RemoteCallResponse}
import com.avast.netty.rmi.syringe.NettyRmiServer
import com.avast.syringe.config.perspective.SyringeBuilder
import com.thoughtworks.xstream.XStream
import org.junit.Assert.{assertEquals, assertThrows}
import org.junit.Test

trait Adder {
  def add(a: Int, b: Int): Int
}

class PlainAdder extends Adder {
  def add(a: Int, b: Int): Int = a + b
}

/** A plain value of the tests' own, of no type that a request may carry. */
class Note(val text: String)

class RmiRequestHandlerTest extends NettyRmiServer {

  private val xstream = new XStream()

  private def adderHandler = newRmiRequestHandler.providerPool(newRmiProviderPool.addToProviders(new SyringeBuilder[Adder](classOf[PlainAdder])))

  /** Serves the handler through the stand-in host and sends it the request as one frame. */
  private def call(handler: RmiRequestHandlerBuilder, request: RemoteCallRequest): Any = {
    val server = new FrameServer("127.0.0.1", 0, handler.build)
    val endPoint = new SocketTunnelEndPoint(new InetSocketAddress("127.0.0.1", server.start()), 1 << 20)
    try {
      val answer = endPoint.send(xstream.toXML(request).getBytes("UTF-8"), 5000)
      xstream.fromXML(new String(answer, "UTF-8")).asInstanceOf[RemoteCallResponse].getResult
    } finally {
      endPoint.close()
      server.stop()
    }
  }

  @Test def servesACallFrameByInvokingTheProviderAndAnsweringWithItsResult(): Unit = {
    val add = classOf[Adder].getMethod("add", classOf[Int], classOf[Int])
    val request = new RemoteCallRequest(new ProviderDescriptor(classOf[Adder]), add, Array[AnyRef](Int.box(2), Int.box(3)))
    assertEquals(5, call(adderHandler, request))
    // A request carrying a type outside the allowed ones is not read: the server closes the connection unanswered.
    request.getCallContext.addItem("note", new Note("2"))
    assertThrows(classOf[IOException], () => call(adderHandler, request))
    // Once the setting names that type, the same request is read and answered.
    assertEquals(5, call(adderHandler.addToAllowedTypeWildcards(classOf[Note].getName), request))
  }
}
