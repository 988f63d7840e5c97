/*
 * Checks that building a provider pool refuses two providers that could answer the same request.
 * This covers unnamed providers of one interface and named providers sharing a name. assertRefused
 * builds the pool and expects an IllegalArgumentException saying so.
 */
package com.avast.netty.rmi.server

import com.avast.netty.rmi.ProviderDescriptor
import com.avast.netty.rmi.syringe.NettyRmiServer
import com.avast.syringe.config.perspective.{Builder, SyringeBuilder}
import org.junit.Assert.fail
import org.junit.Test

/**
 * A second Adder implementation, so two distinct providers of one interface can be registered
 * together.
 */
class DoublingAdder extends PlainAdder {
  override def add(a: Int, b: Int): Int = 2 * super.add(a, b)
}

class RmiProviderPoolTest extends NettyRmiServer {

  private def adder(cls: Class[_ <: Adder]) = new SyringeBuilder[Adder](cls)

  /**
   * Builds the descriptor of a named provider; the interface defaults to Adder.
   */
  private def named(name: String, interfaceClass: Class[_] = classOf[Adder]) = new Builder[ProviderDescriptor] {
    def build = new ProviderDescriptor(interfaceClass, name)
  }

  private def assertRefused(pool: RmiProviderPoolBuilder): Unit =
    try {
      pool.build
      fail("providers that can handle the same request were accepted")
    } catch {
      case e: IllegalArgumentException => assert(e.getMessage.contains("can handle the same request"), e.getMessage)
    }

  @Test def initRefusesProvidersThatCanHandleTheSameRequest(): Unit = {
    assertRefused(newRmiProviderPool.addToProviders(adder(classOf[PlainAdder])).addToProviders(adder(classOf[DoublingAdder])))
    // The same name a under different interface classes, Adder and Object, still counts as a
    // clash.
    assertRefused(newRmiProviderPool.putToNamedProviders(named("a"), adder(classOf[PlainAdder]))
      .putToNamedProviders(named("a", classOf[Object]), adder(classOf[PlainAdder])))
  }
}
