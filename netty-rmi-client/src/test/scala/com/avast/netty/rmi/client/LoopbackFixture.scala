/*
 * Provides the shared setup for the client tests: a Service interface with its implementations,
 * plus the interceptors, exception handler and error types that the tests use. LoopbackFixture
 * starts FrameServers on free local ports and builds proxy factories that call them. serve builds
 * the handler, starts the server, keeps it so stopServers can stop it after each test, and returns
 * the bound port as an Address. closedAddress gives a port with nothing listening, so calls to it
 * fail.
 */
package com.avast.netty.rmi.client

import java.net.ServerSocket
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

import com.avast.cloud.FrameServer
import com.avast.netty.rmi.{RemoteCallRequest, RemoteCallResponse, RmiCallInterceptor}
import com.avast.netty.rmi.server.ExceptionHandler
import com.avast.netty.rmi.syringe.{NettyRmiClient, NettyRmiServer}
import com.avast.syringe.config.perspective.{Builder, SyringeBuilder}
import org.junit.After

import scala.collection.mutable

trait Service {
  @throws[Exception] def greet(name: String): String
  @throws[Exception] def fail(throwable: Throwable): String
  @throws[Exception] def sleep(millis: Long): Long
  @throws[Exception] def text(length: Int): String
  @throws[Exception] def note(text: String): Note
}

/** A plain value of the tests' own, of no type that an answer may carry. */
class Note(val text: String)

object ServiceImpl {
  /**
   * Counts sleep calls across all instances, so a test can see how many attempts reached the
   * provider.
   */
  val sleeps = new AtomicInteger
}

class ServiceImpl extends Service {
  def greet(name: String): String = s"Hello, $name"
  /**
   * Throws whatever throwable the caller sent, so tests pick the exception the server raises.
   */
  def fail(throwable: Throwable): String = throw throwable
  def sleep(millis: Long): Long = { ServiceImpl.sleeps.incrementAndGet(); Thread.sleep(millis); millis }
  def text(length: Int): String = "x" * length
  def note(text: String): Note = new Note(text)
}

class LoudService extends ServiceImpl {
  override def greet(name: String): String = super.greet(name).toUpperCase
}

class PassThroughExceptionHandler extends ExceptionHandler {
  /**
   * Returns the throwable unchanged, so the caller sees the provider's own exception rather than
   * the default handler's result.
   */
  def handleException(throwable: Throwable, request: RemoteCallRequest): Throwable = throwable
}

class TestException(message: String) extends Exception(message)

class TestError(message: String) extends Error(message)

/** Records each before and after call, with the method of the request and the result of the response. */
class Recorder(name: String, log: ConcurrentLinkedQueue[String]) extends RmiCallInterceptor {
  def before(request: RemoteCallRequest): Unit = log.add(s"$name.before ${request.getMethod.getName} ${request.getCallContext.getItem[String]("user")}")
  def after(response: RemoteCallResponse): Unit = log.add(s"$name.after ${response.getResult}")
}

case class Address(port: Int) extends RemoteAddress {
  def getHost: String = "127.0.0.1"
  def getPort: Integer = port
}

/** Serves through the stand-in host on 127.0.0.1 and calls over that connection, both wired through the modules' builders. */
abstract class LoopbackFixture extends NettyRmiServer with NettyRmiClient {
  private val servers = mutable.Buffer[FrameServer]()

  /**
   * Wraps a ready value as a Builder, so a fixed instance can go where the module builders expect
   * a builder.
   */
  def built[T](value: T): Builder[T] = new Builder[T] { def build: T = value }

  def service(cls: Class[_ <: Service] = classOf[ServiceImpl]) = new SyringeBuilder[Service](cls)

  def serviceHandler: RmiRequestHandlerBuilder = newRmiRequestHandler.providerPool(newRmiProviderPool.addToProviders(service()))

  def serve(handler: RmiRequestHandlerBuilder = serviceHandler): Address = {
    // Port 0 lets the system choose a free port; start returns the port actually bound, which
    // becomes the Address.
    val server = new FrameServer("127.0.0.1", 0, handler.build)
    servers += server
    Address(server.start())
  }

  def proxyFactory(configuration: Builder[_] = newRemoteConnectionConfiguration): RemoteProxyFactoryBuilder =
    newRemoteProxyFactory.rmiProxyRequestHandlerPool(newRmiProxyRequestHandlerPool.configuration(configuration))

  def closedAddress: Address = {
    // Binds a free port and releases it at once, so a connection to it is refused.
    val socket = new ServerSocket(0)
    socket.close()
    Address(socket.getLocalPort)
  }

  /**
   * Runs after each test and stops every server that serve started in it.
   */
  @After def stopServers(): Unit = servers.foreach(_.stop())
}
