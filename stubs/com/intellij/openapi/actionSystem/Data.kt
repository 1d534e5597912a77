// Stand-in for the IDE platform's action data (com.intellij.openapi.actionSystem): typed data keys,
// the context an action reads, and the sink / snapshot a data provider writes to and reads from.
package com.intellij.openapi.actionSystem

import java.util.concurrent.ConcurrentHashMap

/** A typed data key; one key per name. */
class DataKey<T> private constructor(val name: String) {
  override fun toString(): String = name

  fun `is`(dataId: String): Boolean = name == dataId

  companion object {
    private val keys = ConcurrentHashMap<String, DataKey<*>>()

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> create(name: String): DataKey<T> = keys.getOrPut(name) { DataKey<T>(name) } as DataKey<T>
  }
}

interface DataContext {
  fun <T> getData(key: DataKey<T>): T?
}

interface DataSnapshot {
  operator fun <T : Any> get(key: DataKey<T>): T?
}

interface DataSink {
  operator fun <T : Any> set(key: DataKey<T>, data: T?)
  fun <T : Any> lazy(key: DataKey<T>, data: () -> T?)
  fun <T : Any> lazyNull(key: DataKey<T>)
}
