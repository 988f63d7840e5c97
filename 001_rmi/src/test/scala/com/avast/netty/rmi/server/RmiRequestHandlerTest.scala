package com.avast.netty.rmi.server

import java.net.InetSocketAddress

import com.avast.cloud.FrameServer
import com.avast.cloud.proxy.SocketTunnelEndPoint
import com.avast.netty.rmi.{ProviderDescriptor, RemoteCallRequest, RemoteCallResponse}
import com.avast.netty.rmi.syringe.NettyRmiServer
import com.avast.syringe.config.perspective.SyringeBuilder
import com.thoughtworks.xstream.XStream
import org.junit.Assert.assertEquals
import org.junit.Test

trait Adder {
  def add(a: Int, b: Int): Int
}

class PlainAdder extends Adder {
  def add(a: Int, b: Int): Int = a + b
}

class RmiRequestHandlerTest extends NettyRmiServer {

  @Test def servesACallFrameByInvokingTheProviderAndAnsweringWithItsResult(): Unit = {
    val handler = newRmiRequestHandler.providerPool(newRmiProviderPool.addToProviders(new SyringeBuilder[Adder](classOf[PlainAdder])))
    val server = new FrameServer("127.0.0.1", 0, handler.build)
    val endPoint = new SocketTunnelEndPoint(new InetSocketAddress("127.0.0.1", server.start()), 1 << 20)
    try {
      val xstream = new XStream()
      val request = new RemoteCallRequest(new ProviderDescriptor(classOf[Adder]), classOf[Adder].getMethod("add", classOf[Int], classOf[Int]), Array[AnyRef](Int.box(2), Int.box(3)))
      val answer = endPoint.send(xstream.toXML(request).getBytes("UTF-8"), 5000)
      val response = xstream.fromXML(new String(answer, "UTF-8")).asInstanceOf[RemoteCallResponse]
      assertEquals(5, response.getResult)
    } finally {
      endPoint.close()
      server.stop()
    }
  }
}
