/*
 * Defines a Syringe configuration module that gives each of five RMI client component classes
 * three pieces: a typed builder class, a new... method, and a lazy val. The builder class has a
 * generic set plus typed setters, and each setter passes a property name and its by-name value to
 * inject. Each companion object holds the concrete class and the instance type that the builder's
 * no-argument constructor passes to SyringeBuilder. The new... methods return a separate
 * initialized builder on every call. Each lazy val passes that factory through __sm__ on its first
 * access and keeps the result for later reads.
 */
package com.avast.netty.rmi.syringe

import com.avast.syringe.config.perspective._

trait NettyRmiClient extends SyringeModule {

  /**
   * The instanceType alias fixes the builder's type parameter, and instanceClass is the class that
   * the auxiliary constructor hands to SyringeBuilder.
   */
  object RmiProxyRequestHandlerPoolBuilder {
    type instanceType = com.avast.netty.rmi.client.RmiProxyRequestHandlerPool
    val instanceClass = classOf[com.avast.netty.rmi.client.RmiProxyRequestHandlerPool]
  }
  /**
   * The primary constructor accepts any Class[_]. The no-argument constructor below supplies the
   * pool class.
   */
  class RmiProxyRequestHandlerPoolBuilder(instanceClass: Class[_]) extends SyringeBuilder[RmiProxyRequestHandlerPoolBuilder.instanceType](instanceClass) with JMXRegistry[RmiProxyRequestHandlerPoolBuilder.instanceType] {
    def this() {
      this(RmiProxyRequestHandlerPoolBuilder.instanceClass)
    }

    /**
     * Fallback for properties that have no typed setter. Returning this.type lets chained calls
     * keep the concrete builder type.
     */
    def set(propertyName: String, value: => Any): this.type = inject(propertyName, value)

    /**
     * Takes a builder rather than a built object, so another component such as
     * remoteConnectionConfiguration can be wired in here.
     */
    def configuration(value: => Builder[_]): this.type = inject("configuration", value)
  }

  /**
   * Every call creates a new builder and calls initialize on it before returning it.
   */
  def newRmiProxyRequestHandlerPool: RmiProxyRequestHandlerPoolBuilder = {
    (new RmiProxyRequestHandlerPoolBuilder).initialize
  }

  /**
   * A lazy val, so the factory runs and the result passes through __sm__ only on the first read.
   */
  lazy val rmiProxyRequestHandlerPool: RmiProxyRequestHandlerPoolBuilder = __sm__(newRmiProxyRequestHandlerPool)

  object RemoteProxyFactoryBuilder {
    type instanceType = com.avast.netty.rmi.client.RemoteProxyFactory
    val instanceClass = classOf[com.avast.netty.rmi.client.RemoteProxyFactory]
  }
  class RemoteProxyFactoryBuilder(instanceClass: Class[_]) extends SyringeBuilder[RemoteProxyFactoryBuilder.instanceType](instanceClass) with JMXRegistry[RemoteProxyFactoryBuilder.instanceType] {
    def this() {
      this(RemoteProxyFactoryBuilder.instanceClass)
    }

    /**
     * Chains like every setter here. For example, set("x", v).rmiMonitoringService(b) still has
     * the type RemoteProxyFactoryBuilder.
     */
    def set(propertyName: String, value: => Any): this.type = inject(propertyName, value)

    /**
     * Links this factory to a pool builder, for example rmiProxyRequestHandlerPool.
     */
    def rmiProxyRequestHandlerPool(value: => Builder[_]): this.type = inject("rmiProxyRequestHandlerPool", value)

    /**
     * The injected property name is rmiCallInterceptors, which differs from the method name.
     */
    def addToRmiCallInterceptors(value: => Builder[_]): this.type = inject("rmiCallInterceptors", value)

    /**
     * Accepts any monitoring builder, for example noOpRmiMonitoringService or
     * metricsRmiMonitoringService.
     */
    def rmiMonitoringService(value: => Builder[_]): this.type = inject("rmiMonitoringService", value)
  }

  def newRemoteProxyFactory: RemoteProxyFactoryBuilder = {
    (new RemoteProxyFactoryBuilder).initialize
  }

  lazy val remoteProxyFactory: RemoteProxyFactoryBuilder = __sm__(newRemoteProxyFactory)

  object RemoteConnectionConfigurationBuilder {
    type instanceType = com.avast.netty.rmi.client.RemoteConnectionConfiguration
    val instanceClass = classOf[com.avast.netty.rmi.client.RemoteConnectionConfiguration]
  }
  class RemoteConnectionConfigurationBuilder(instanceClass: Class[_]) extends SyringeBuilder[RemoteConnectionConfigurationBuilder.instanceType](instanceClass) with JMXRegistry[RemoteConnectionConfigurationBuilder.instanceType] {
    def this() {
      this(RemoteConnectionConfigurationBuilder.instanceClass)
    }

    def set(propertyName: String, value: => Any): this.type = inject(propertyName, value)

    /**
     * Each typed setter fixes the value's Scala type at compile time. The string literal, not the
     * method name, is the property name given to inject.
     */
    def localTimeoutMillis(value: => Long): this.type = inject("localTimeoutMillis", value)

    def retryRelaxPeriodAfterTimeoutMillis(value: => Long): this.type = inject("retryRelaxPeriodAfterTimeoutMillis", value)

    def retryMaxAttempts(value: => Int): this.type = inject("retryMaxAttempts", value)

    def randomize(value: => Boolean): this.type = inject("randomize", value)

    def maxProxyResponseFrameLengthBytes(value: => Int): this.type = inject("maxProxyResponseFrameLengthBytes", value)

    def minIdleConnectionsPerAddress(value: => Int): this.type = inject("minIdleConnectionsPerAddress", value)

    def maxIdleConnectionsPerAddress(value: => Int): this.type = inject("maxIdleConnectionsPerAddress", value)

    def maxTotalConnectionsPerAddress(value: => Int): this.type = inject("maxTotalConnectionsPerAddress", value)

    def testConnectionWhileIdle(value: => Boolean): this.type = inject("testConnectionWhileIdle", value)

    def minEvictableIdleConnectionTimeMillis(value: => Long): this.type = inject("minEvictableIdleConnectionTimeMillis", value)

    def timeBetweenEvictionRunsMillis(value: => Long): this.type = inject("timeBetweenEvictionRunsMillis", value)

    def numTestsPerEvictionRun(value: => Int): this.type = inject("numTestsPerEvictionRun", value)

    def blockWhenExhausted(value: => Boolean): this.type = inject("blockWhenExhausted", value)

    def maxWaitMillis(value: => Long): this.type = inject("maxWaitMillis", value)

    /**
     * Passes one String per call under the property name allowedTypeWildcards.
     */
    def addToAllowedTypeWildcards(value: => String): this.type = inject("allowedTypeWildcards", value)
  }

  def newRemoteConnectionConfiguration: RemoteConnectionConfigurationBuilder = {
    (new RemoteConnectionConfigurationBuilder).initialize
  }

  lazy val remoteConnectionConfiguration: RemoteConnectionConfigurationBuilder = __sm__(newRemoteConnectionConfiguration)

  object NoOpRmiMonitoringServiceBuilder {
    type instanceType = com.avast.netty.rmi.client.jmx.NoOpRmiMonitoringService
    val instanceClass = classOf[com.avast.netty.rmi.client.jmx.NoOpRmiMonitoringService]
  }
  /**
   * This builder has no typed setters, so any property goes through set.
   */
  class NoOpRmiMonitoringServiceBuilder(instanceClass: Class[_]) extends SyringeBuilder[NoOpRmiMonitoringServiceBuilder.instanceType](instanceClass) with JMXRegistry[NoOpRmiMonitoringServiceBuilder.instanceType] {
    def this() {
      this(NoOpRmiMonitoringServiceBuilder.instanceClass)
    }

    /**
     * The only way to configure this builder.
     */
    def set(propertyName: String, value: => Any): this.type = inject(propertyName, value)
  }

  def newNoOpRmiMonitoringService: NoOpRmiMonitoringServiceBuilder = {
    (new NoOpRmiMonitoringServiceBuilder).initialize
  }

  /**
   * Shared lazily built no-op monitoring builder.
   */
  lazy val noOpRmiMonitoringService: NoOpRmiMonitoringServiceBuilder = __sm__(newNoOpRmiMonitoringService)

  object MetricsRmiMonitoringServiceBuilder {
    type instanceType = com.avast.netty.rmi.client.jmx.MetricsRmiMonitoringService
    val instanceClass = classOf[com.avast.netty.rmi.client.jmx.MetricsRmiMonitoringService]
  }
  class MetricsRmiMonitoringServiceBuilder(instanceClass: Class[_]) extends SyringeBuilder[MetricsRmiMonitoringServiceBuilder.instanceType](instanceClass) with JMXRegistry[MetricsRmiMonitoringServiceBuilder.instanceType] {
    def this() {
      this(MetricsRmiMonitoringServiceBuilder.instanceClass)
    }

    def set(propertyName: String, value: => Any): this.type = inject(propertyName, value)

    /**
     * The one typed property of the metrics monitoring builder.
     */
    def remoteSystemName(value: => String): this.type = inject("remoteSystemName", value)
  }

  /**
   * Returns a fresh builder each call, unlike the lazy val below.
   */
  def newMetricsRmiMonitoringService: MetricsRmiMonitoringServiceBuilder = {
    (new MetricsRmiMonitoringServiceBuilder).initialize
  }

  /**
   * The first read builds the builder through __sm__, and later reads return that same value.
   */
  lazy val metricsRmiMonitoringService: MetricsRmiMonitoringServiceBuilder = __sm__(newMetricsRmiMonitoringService)

}
