// Stand-in for the rd protocol (com.jetbrains.rd.framework): an in-process protocol whose
// models are shared objects, one of each kind per protocol; the example and tests play the client.
package com.jetbrains.rd.framework

import kotlin.reflect.KClass

interface IProtocol {
  /** The protocol's single model of [kind], created by [create] on first use. */
  fun <T : Any> getOrCreateExtension(kind: KClass<T>, create: () -> T): T
}

class Protocol(val name: String = "protocol") : IProtocol {
  private val extensions = HashMap<KClass<*>, Any>()

  override fun <T : Any> getOrCreateExtension(kind: KClass<T>, create: () -> T): T = synchronized(extensions) {
    @Suppress("UNCHECKED_CAST")
    extensions.getOrPut(kind, create) as T
  }

  override fun toString(): String = "Protocol($name)"
}
