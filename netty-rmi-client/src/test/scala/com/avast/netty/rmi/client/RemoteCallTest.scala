/*
 * Exercises calls end to end over loopback. It covers default and named providers, the
 * allowed-type check on answers, how server exceptions come back, call context items, and the
 * order of client and server interceptors. Each test serves a handler through the fixture and
 * calls it through a proxy. The last test builds both sides from the module builders mixed in
 * through the fixture and NettyRmiCommon.
 */
package com.avast.netty.rmi.client

import java.rmi.RemoteException
import java.util.concurrent.ConcurrentLinkedQueue

import com.avast.netty.rmi.{NettyRmiException, ProviderDescriptor}
import com.avast.netty.rmi.server.ExceptionHandler
import com.avast.netty.rmi.syringe.NettyRmiCommon
import com.avast.syringe.config.perspective.SyringeBuilder
import org.junit.Assert.{assertEquals, assertThrows, assertTrue}
import org.junit.Test

import scala.jdk.CollectionConverters._

class RemoteCallTest extends LoopbackFixture with NettyRmiCommon {
  /**
   * Method handle for greet, used where a test calls invoke directly instead of through a typed
   * proxy.
   */
  private val greet = classOf[Service].getMethod("greet", classOf[String])

  @Test def proxyCallsTheRemoteProvider(): Unit = {
    val address = serve()
    val proxy = proxyFactory().build.createProxy(classOf[Service], address)
    assertEquals("Hello, Ada", proxy.greet("Ada"))
    // Note is not an allowed answer type by default, so its answer is refused with a
    // RemoteException. Adding Note's class name to the allowed type wildcards lets the same call
    // read it.
    assertThrows(classOf[RemoteException], () => proxy.note("an answer of a type outside the allowed ones is not read"))
    val allowing = proxyFactory(newRemoteConnectionConfiguration.addToAllowedTypeWildcards(classOf[Note].getName)).build
    assertEquals("read once the setting names its type", allowing.createProxy(classOf[Service], address).note("read once the setting names its type").text)
  }

  @Test def namedProviderIsReachedByItsDescriptorAndAnUnknownProviderFailsAtTheCaller(): Unit = {
    // Two Service providers are served: the unnamed ServiceImpl and LoudService under the
    // descriptor named loud.
    val address = serve(newRmiRequestHandler.providerPool(newRmiProviderPool.addToProviders(service())
      .putToNamedProviders(built(new ProviderDescriptor(classOf[Service], "loud")), service(classOf[LoudService]))))
    val factory = proxyFactory().build
    // A proxy made from a descriptor takes the address and method on each invoke; the loud
    // provider gives the upper-cased greeting.
    assertEquals("HELLO, ADA", factory.createProxy[Service](new ProviderDescriptor(classOf[Service], "loud")).invoke(address, greet, Array("Ada")))
    assertEquals("Hello, Ada", factory.createProxy(classOf[Service], address).greet("Ada"))
    // No provider serves Runnable, so the call fails at the caller with a RemoteException.
    assertThrows(classOf[RemoteException], () => factory.createProxy(classOf[Runnable]).invoke(address, classOf[Runnable].getMethod("run"), null))
  }

  @Test def serverSideExceptionsReachTheCallerAsTheExceptionHandlerMadeThem(): Unit = {
    val plain = proxyFactory().build.createProxy(classOf[Service], serve())
    // With no exception handler set, the provider's IllegalStateException arrives as a plain
    // RuntimeException. Its message names the method and ends with the original message in
    // brackets.
    val handled = assertThrows(classOf[RuntimeException], () => plain.fail(new IllegalStateException("boom")))
    assertEquals(classOf[RuntimeException], handled.getClass)
    assertTrue(handled.getMessage, handled.getMessage.contains("method=public abstract java.lang.String") && handled.getMessage.endsWith("[boom]"))
    val passing = proxyFactory().build.createProxy(classOf[Service], serve(serviceHandler
      .exceptionHandler(new SyringeBuilder[ExceptionHandler](classOf[PassThroughExceptionHandler]))))
    // The pass-through handler keeps the throwable, so a checked TestException arrives with its
    // own class and message. An Error instead arrives wrapped in NettyRmiException, with the
    // TestError as its cause.
    assertEquals("disk", assertThrows(classOf[TestException], () => passing.fail(new TestException("disk"))).getMessage)
    val fatal = assertThrows(classOf[NettyRmiException], () => passing.fail(new TestError("fatal")))
    assertEquals(classOf[TestError], fatal.getCause.getClass)
  }

  @Test def callContextItemsReachTheServerInterceptors(): Unit = {
    val log = new ConcurrentLinkedQueue[String]()
    val address = serve(serviceHandler
      .addToRmiCallInterceptors(built(new Recorder("server", log))))
    // The context map passed to invoke travels with the request, and the server Recorder logs its
    // user item.
    val result = proxyFactory().build.createProxy[Service](classOf[Service]).invoke(address, greet, Array("Ada"), Map[String, AnyRef]("user" -> "ada").asJava)
    assertEquals("Hello, Ada", result)
    // The first log entry is the server's before call, which shows the item arrived.
    assertEquals("server.before greet ada", log.peek)
  }

  @Test def interceptorsOnBothSidesWrapTheCallInTheDocumentedOrder(): Unit = {
    val log = new ConcurrentLinkedQueue[String]()
    val address = serve(serviceHandler
      .addToRmiCallInterceptors(built(new Recorder("server1", log))).addToRmiCallInterceptors(built(new Recorder("server2", log))))
    val proxy = proxyFactory().addToRmiCallInterceptors(built(new Recorder("client1", log)))
      .addToRmiCallInterceptors(built(new Recorder("client2", log))).build.createProxy(classOf[Service], address)
    proxy.greet("Ada")
    // Before calls run client1, client2, server1, server2, and after calls run in reverse, so each
    // interceptor wraps those added after it. The user item is null because no context was passed.
    assertEquals(List("client1.before greet null", "client2.before greet null", "server1.before greet null", "server2.before greet null",
      "server2.after Hello, Ada", "server1.after Hello, Ada", "client2.after Hello, Ada", "client1.after Hello, Ada"), log.asScala.toList)
  }

  @Test def modulesJoinServerAndClientThroughTheirSharedBuilders(): Unit = {
    // Uses the module's own builders instead of the new ones the other tests create, joining
    // server and client through them.
    val address = serve(rmiRequestHandler.providerPool(rmiProviderPool.addToProviders(service())))
    val factory = remoteProxyFactory.rmiProxyRequestHandlerPool(rmiProxyRequestHandlerPool.configuration(remoteConnectionConfiguration))
      .rmiMonitoringService(noOpRmiMonitoringService).build
    assertEquals("Hello, Bob", factory.createProxy(classOf[Service], address).greet("Bob"))
  }
}
