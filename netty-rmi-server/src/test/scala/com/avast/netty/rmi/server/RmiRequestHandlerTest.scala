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

  @Test def servesACallFrameByInvokingTheProviderAndAnsweringWithItsResult(): Unit = {
    val handler = newRmiRequestHandler.providerPool(newRmiProviderPool.addToProviders(new SyringeBuilder[Adder](classOf[PlainAdder])))
    val server = new FrameServer("127.0.0.1", 0, handler.build)
    val endPoint = new SocketTunnelEndPoint(new InetSocketAddress("127.0.0.1", server.start()), 1 << 20)
    try {
      val xstream = new XStream()
      val add = classOf[Adder].getMethod("add", classOf[Int], classOf[Int])
      val request = new RemoteCallRequest(new ProviderDescriptor(classOf[Adder]), add, Array[AnyRef](Int.box(2), Int.box(3)))
      val answer = endPoint.send(xstream.toXML(request).getBytes("UTF-8"), 5000)
      val response = xstream.fromXML(new String(answer, "UTF-8")).asInstanceOf[RemoteCallResponse]
      assertEquals(5, response.getResult)
      // A request carrying a type outside the allowed ones is not read: the server closes the connection unanswered.
      val foreign = new RemoteCallRequest(new ProviderDescriptor(classOf[Adder]), add, Array[AnyRef](new Note("2"), Int.box(3)))
      assertThrows(classOf[IOException], () => endPoint.send(xstream.toXML(foreign).getBytes("UTF-8"), 5000))
    } finally {
      endPoint.close()
      server.stop()
    }
  }
}
