/*
 * Checks how the client's connection settings shape a call: a refused connection, a timeout
 * retried a fixed number of times, and a cap on the length of an answer frame. Each test builds a
 * proxy through the fixture's proxyFactory with its own configuration and calls either a served
 * address or one where nothing listens.
 */
package com.avast.netty.rmi.client

import java.rmi.RemoteException

import org.junit.Assert.{assertEquals, assertThrows}
import org.junit.Test

class ConnectionSettingsTest extends LoopbackFixture {

  @Test def noServerListeningFailsTheCallAtOnce(): Unit = {
    val proxy = proxyFactory().build.createProxy(classOf[Service], closedAddress)
    assertThrows(classOf[RemoteException], () => proxy.greet("Ada"))
  }

  /**
   * With a 200 ms local timeout and at most 3 attempts, sleep(2000) times out each time. The
   * provider therefore runs sleep three times, and the counter reaches 3 before the caller gets a
   * RemoteException. A 50 ms sleep then fits within the timeout and returns normally.
   */
  @Test def aTimeoutIsTriedAgainUntilTheLastAttemptFails(): Unit = {
    val configuration = RemoteConnectionConfiguration.newRemoteConnectionConfiguration()
      .copyFrom(new RemoteConnectionConfiguration()).withLocalTimeoutMillis(200).withRetryRelaxPeriodAfterTimeoutMillis(10).withRetryMaxAttempts(3).build()
    val proxy = proxyFactory(built(configuration)).build.createProxy(classOf[Service], serve())
    // The counter is shared by every ServiceImpl, so it is reset here to count only this test's
    // attempts.
    ServiceImpl.sleeps.set(0)
    assertThrows(classOf[RemoteException], () => proxy.sleep(2000))
    assertEquals(3, ServiceImpl.sleeps.get)
    assertEquals(50L, proxy.sleep(50))
  }

  @Test def anAnswerLongerThanTheMaxFrameLengthIsRefused(): Unit = {
    // With a 1000-byte cap, a 10-character answer fits. A 1000-character text cannot fit once the
    // response around it is added, so that call fails.
    val proxy = proxyFactory(newRemoteConnectionConfiguration.maxProxyResponseFrameLengthBytes(1000)).build.createProxy(classOf[Service], serve())
    assertEquals(10, proxy.text(10).length)
    assertThrows(classOf[RemoteException], () => proxy.text(1000))
  }
}
