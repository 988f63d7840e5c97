// Stand-in for the maker's Syringe builder library, which cannot be had: only the members the
// project's Syringe modules call, doing the real work of making, injecting and starting instances.
package com.avast.syringe.config.perspective

import java.lang.reflect.{Field, InvocationTargetException, Modifier}
import javax.annotation.PostConstruct

import com.avast.syringe.config.ConfigProperty

import scala.collection.mutable
import scala.jdk.CollectionConverters._

/** Gives an instance; what a `value: => Builder[_]` argument is. */
trait Builder[T] {
  def build: T
}

/** Mixed into every builder of the modules; nothing calls a member of it. */
trait JMXRegistry[T]

/**
 * Makes `instanceClass` through its no-arg constructor, sets the injected values on the fields of
 * those names and calls the instance's `@PostConstruct` methods.
 */
class SyringeBuilder[T](instanceClass: Class[_]) extends Builder[T] {
  private val injected = mutable.LinkedHashMap[String, mutable.Buffer[() => Any]]()
  private val entries = mutable.LinkedHashMap[String, mutable.Buffer[(() => Any, () => Any)]]()
  private var shared = false
  private var sharedInstance: Option[T] = None

  def initialize: this.type = this

  def inject(name: String, value: => Any): this.type = {
    injected.getOrElseUpdate(name, mutable.Buffer()) += (() => value)
    this
  }

  def inject(name: String, key: => Any, value: => Any): this.type = {
    entries.getOrElseUpdate(name, mutable.Buffer()) += ((() => key, () => value))
    this
  }

  private[perspective] def share(): this.type = {
    shared = true
    this
  }

  def build: T = synchronized {
    if (!shared) make()
    else sharedInstance.getOrElse { val instance = make(); sharedInstance = Some(instance); instance }
  }

  private def make(): T = {
    val constructor = instanceClass.getDeclaredConstructor()
    constructor.setAccessible(true)
    val instance = constructor.newInstance()
    for ((name, values) <- injected) {
      val field = fieldNamed(name)
      val built = values.map(value => resolve(value()))
      if (classOf[java.util.List[_]].isAssignableFrom(field.getType)) field.set(instance, new java.util.ArrayList[Any](built.asJava))
      else field.set(instance, built.last)
    }
    for ((name, pairs) <- entries) {
      val map = new java.util.HashMap[Any, Any]()
      pairs.foreach { case (key, value) => map.put(resolve(key()), resolve(value())) }
      fieldNamed(name).set(instance, map)
    }
    for (field <- fields if field.isAnnotationPresent(classOf[ConfigProperty])
         && !injected.contains(field.getName) && !entries.contains(field.getName)) {
      field.setAccessible(true)
      if (classOf[java.util.List[_]].isAssignableFrom(field.getType)) field.set(instance, new java.util.ArrayList[Any]())
      if (classOf[java.util.Map[_, _]].isAssignableFrom(field.getType)) field.set(instance, new java.util.HashMap[Any, Any]())
    }
    postConstruct(instance)
    instance.asInstanceOf[T]
  }

  private def resolve(value: Any): Any = value match {
    case builder: Builder[_] => builder.build
    case other => other
  }

  private def hierarchy: Seq[Class[_]] = Iterator.iterate[Class[_]](instanceClass)(_.getSuperclass).takeWhile(_ != null).toSeq

  private def fields: Seq[Field] = hierarchy.flatMap(_.getDeclaredFields).filterNot(field => Modifier.isStatic(field.getModifiers))

  private def fieldNamed(name: String): Field = {
    val field = fields.find(_.getName == name).getOrElse(
      throw new IllegalArgumentException(s"${instanceClass.getName} has no property $name"))
    field.setAccessible(true)
    field
  }

  private def postConstruct(instance: Any): Unit = {
    for (cls <- hierarchy.reverse; method <- cls.getDeclaredMethods if method.isAnnotationPresent(classOf[PostConstruct])) {
      method.setAccessible(true)
      try method.invoke(instance)
      catch { case e: InvocationTargetException => throw e.getCause }
    }
  }
}

/** What the modules extend: `__sm__` turns the builder of a `lazy val` into one that shares one instance. */
trait SyringeModule {
  def __sm__[B <: SyringeBuilder[_]](builder: B): B = builder.share()
}
