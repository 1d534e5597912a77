// Stand-in for the IDE platform's message bus (com.intellij.util.messages): topics with listeners
// that a publisher calls in the order they subscribed.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val listenerClass: Class<L>) {
  /**
   * The name is dropped here; the platform's Topic keeps it as its display name.
   */
  constructor(name: String, listenerClass: Class<L>) : this(listenerClass)

  override fun toString(): String = listenerClass.simpleName
}

/**
 * No child buses here; the platform's bus can also deliver to its children's subscribers.
 */
class MessageBus {
  private val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun connect(): MessageBusConnection = MessageBusConnection(this)

  fun connect(parentDisposable: Disposable): MessageBusConnection =
    MessageBusConnection(this).also { Disposer.register(parentDisposable, it) }

  internal fun add(topic: Topic<*>, handler: Any) = subscribers.add(topic to handler)
  internal fun remove(handler: Any) = subscribers.removeIf { it.second === handler }

  /** A listener that calls every subscriber of [topic]. */
  fun <L : Any> syncPublisher(topic: Topic<L>): L {
    val proxy = Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      if (method.declaringClass == Any::class.java) return@newProxyInstance null
      for ((subscribedTopic, handler) in subscribers) {
        if (subscribedTopic === topic) method.invoke(handler, *(args ?: emptyArray()))
      }
      null
    }
    return topic.listenerClass.cast(proxy)
  }
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
  private val handlers = ArrayList<Any>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    handlers.add(handler)
    bus.add(topic, handler)
  }

  override fun dispose() {
    handlers.forEach { bus.remove(it) }
    handlers.clear()
  }
}
