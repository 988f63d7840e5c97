/*
 * Defines a Syringe module that configures an RMI request handler and an RMI provider pool through
 * builders. Each builder class maps its setter methods to inject calls keyed by property name, and
 * every value is passed by name so it is not evaluated at the call site. Each new... method
 * constructs a builder for its companion's class and calls initialize. The lazy vals wrap one such
 * builder through __sm__ on first access.
 */
package com.avast.netty.rmi.syringe

import com.avast.netty.rmi.server.{RmiProviderPool, RmiRequestHandler}

import com.avast.syringe.config.perspective._

/**
 * This file is generated, all corrections should be rather done in the generator itself.
 *
 * Syringe module for com.avast.netty.rmi.server package
 *
 */
trait NettyRmiServer extends SyringeModule {
  /**
   * Returns a separate initialized builder on every call, unlike the lazy rmiRequestHandler below.
   */
  def newRmiRequestHandler = new RmiRequestHandlerBuilder().initialize

  /** @group SyringeBuilders */
  object RmiRequestHandlerBuilder {
    type instanceType = RmiRequestHandler
    val instanceClass: Class[RmiRequestHandler] = classOf[RmiRequestHandler]
  }

  /** @group SyringeBuilders */
  class RmiRequestHandlerBuilder(instanceClass: Class[_]) extends SyringeBuilder[RmiRequestHandlerBuilder.instanceType](instanceClass)
    with JMXRegistry[RmiRequestHandlerBuilder.instanceType] {
    /**
     * The no-argument constructor supplies RmiRequestHandler as the class to build.
     */
    def this() = this(RmiRequestHandlerBuilder.instanceClass)
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def providerPool(value: => Builder[_]) = inject("providerPool", value)
    def addToRmiCallInterceptors(value: => Builder[_]) = inject("rmiCallInterceptors", value)
    def exceptionHandler(value: => Builder[_]) = inject("exceptionHandler", value)
    def addToAllowedTypeWildcards(value: => String) = inject("allowedTypeWildcards", value)
  }

  /** @group SyringeBuilders */
  lazy val rmiRequestHandler: RmiRequestHandlerBuilder = __sm__(newRmiRequestHandler)

  def newRmiProviderPool = new RmiProviderPoolBuilder().initialize

  /** @group SyringeBuilders */
  object RmiProviderPoolBuilder {
    type instanceType = RmiProviderPool
    val instanceClass: Class[RmiProviderPool] = classOf[RmiProviderPool]
  }

  /** @group SyringeBuilders */
  class RmiProviderPoolBuilder(instanceClass: Class[_]) extends SyringeBuilder[RmiProviderPoolBuilder.instanceType](instanceClass)
    with JMXRegistry[RmiProviderPoolBuilder.instanceType] {
    def this() = this(RmiProviderPoolBuilder.instanceClass)
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def addToProviders(value: => Builder[_]) = inject("providers", value)
    /**
     * The key and the value are both builders, handed together to the three-argument inject form
     * under namedProviders.
     */
    def putToNamedProviders(key: => Builder[_], value: => Builder[_]) = inject("namedProviders", key, value)
  }

  /** @group SyringeBuilders */
  lazy val rmiProviderPool: RmiProviderPoolBuilder = __sm__(newRmiProviderPool)
}
