/*
 * Checks that the metrics monitoring service publishes per-address call counters in JMX. It makes
 * calls that succeed, fail on the server, and fail to connect, then reads each counter's Count
 * attribute from the platform MBean server.
 */
package com.avast.netty.rmi.client

import java.lang.management.ManagementFactory
import javax.management.ObjectName

import org.junit.Assert.assertEquals
import org.junit.Test

import scala.util.Try

class MonitoringTest extends LoopbackFixture {

  /**
   * The name joins the remote system name given below with a host-port scope, so each address has
   * its own counters.
   */
  private def count(address: Address, name: String): Any = ManagementFactory.getPlatformMBeanServer.getAttribute(new ObjectName(
    s""""com.avast.netty.rmi.client":type="connectionsPerRemoteAddress-monitored",scope="127.0.0.1-${address.port}",name="$name""""), "Count")

  @Test def metricsServiceCountsCallsPerRemoteAddressInJmx(): Unit = {
    val factory = proxyFactory().rmiMonitoringService(newMetricsRmiMonitoringService.remoteSystemName("monitored")).build
    val served = serve()
    val closed = closedAddress
    val proxy = factory.createProxy(classOf[Service], served)
    proxy.greet("Ada")
    Try(proxy.fail(new TestException("no")))
    Try(factory.createProxy(classOf[Service], closed).greet("Ada"))
    // On the served address there are two calls (greet and fail): one success, one error response,
    // none failed and two timed. On the closed address there is one call that failed without any
    // response.
    assertEquals(List(2L, 1L, 1L, 0L, 2L), List("call", "successResponse", "errorResponse", "failed", "durationTracking").map(count(served, _)))
    assertEquals(List(1L, 0L, 1L), List("call", "successResponse", "failed").map(count(closed, _)))
  }
}
