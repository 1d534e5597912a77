// Stand-in for the rd library's reactive primitives (com.jetbrains.rd.util.reactive): signals,
// properties, viewable maps and sets, and calls answered by a handler the other side sets.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import java.util.concurrent.CopyOnWriteArrayList

interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface ISignal<T> : ISource<T> {
  fun fire(value: T)
}

open class Signal<T> : ISignal<T> {
  private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

  override fun fire(value: T) {
    for (listener in listeners) listener(value)
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    listeners.add(handler)
    lifetime.onTermination { listeners.remove(handler) }
  }
}

interface IPropertyView<out T> : ISource<T> {
  val value: T
  /** Changes only, without the current value. */
  val change: ISource<T>
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T
  fun set(newValue: T) {
    value = newValue
  }
}

/** A property; [advise] replays the current value, then every change. */
open class Property<T>(initial: T) : IProperty<T> {
  private val changes = Signal<T>()
  override val change: ISource<T> get() = changes

  @Volatile
  override var value: T = initial
    set(newValue) {
      if (field == newValue) return
      field = newValue
      changes.fire(newValue)
    }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    changes.advise(lifetime, handler)
    handler(value)
  }

  override fun toString(): String = "Property($value)"
}

/** A property without a value until set; it replays only a set value. */
open class OptProperty<T : Any> : Property<T?>(null) {
  val valueOrNull: T? get() = value

  override fun advise(lifetime: Lifetime, handler: (T?) -> Unit) {
    if (!lifetime.isAlive) return
    change.advise(lifetime, handler)
    value?.let(handler)
  }
}

val <T : Any> IPropertyView<T?>.valueOrNull: T? get() = value
fun <T : Any> IPropertyView<T?>.valueOrDefault(default: T): T = value ?: default

/** Calls [handler] for each value with a lifetime that ends when the value changes or [lifetime] ends. */
fun <T> IPropertyView<T>.view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
  var current: LifetimeDefinition? = null
  advise(lifetime) { value ->
    current?.terminate()
    val nested = LifetimeDefinition(lifetime)
    current = nested
    handler(nested, value)
  }
}

/** As [view], for non-null values only. */
fun <T : Any> IPropertyView<T?>.viewNotNull(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
  view(lifetime) { valueLifetime, value -> if (value != null) handler(valueLifetime, value) }
}

/** A read-only property that follows this one through [transform]. */
fun <T, R> IPropertyView<T>.map(transform: (T) -> R): IPropertyView<R> {
  val source = this
  return object : IPropertyView<R> {
    override val value: R get() = transform(source.value)
    override val change: ISource<R> = object : ISource<R> {
      override fun advise(lifetime: Lifetime, handler: (R) -> Unit) = source.change.advise(lifetime) { handler(transform(it)) }
    }

    override fun advise(lifetime: Lifetime, handler: (R) -> Unit) = source.advise(lifetime) { handler(transform(it)) }
  }
}

enum class AddRemove { Add, Remove }

interface IViewableMap<K : Any, V : Any> : Map<K, V> {
  /** Calls [handler] with Add for each entry present and added, Remove for each removed or replaced. */
  fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, K, V) -> Unit)

  /** Calls [handler] for each entry with a lifetime that ends when the entry leaves the map. */
  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) {
    val lifetimes = HashMap<K, LifetimeDefinition>()
    adviseAddRemove(lifetime) { kind, key, value ->
      when (kind) {
        AddRemove.Add -> {
          val nested = LifetimeDefinition(lifetime)
          lifetimes[key] = nested
          handler(nested, key, value)
        }
        AddRemove.Remove -> lifetimes.remove(key)?.terminate()
      }
    }
  }
}

interface IMutableViewableMap<K : Any, V : Any> : MutableMap<K, V>, IViewableMap<K, V>

class ViewableMap<K : Any, V : Any> private constructor(private val map: LinkedHashMap<K, V>) :
  IMutableViewableMap<K, V>, MutableMap<K, V> by map {
  constructor() : this(LinkedHashMap())

  private val changes = Signal<Triple<AddRemove, K, V>>()

  override fun put(key: K, value: V): V? {
    val old = synchronized(map) { map.put(key, value) }
    if (old == value) return old
    if (old != null) changes.fire(Triple(AddRemove.Remove, key, old))
    changes.fire(Triple(AddRemove.Add, key, value))
    return old
  }

  override fun remove(key: K): V? {
    val old = synchronized(map) { map.remove(key) } ?: return null
    changes.fire(Triple(AddRemove.Remove, key, old))
    return old
  }

  override fun putAll(from: Map<out K, V>) = from.forEach { (k, v) -> put(k, v) }

  override fun clear() = keys.toList().forEach { remove(it) }

  override fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, K, V) -> Unit) {
    if (!lifetime.isAlive) return
    changes.advise(lifetime) { (kind, key, value) -> handler(kind, key, value) }
    for ((key, value) in synchronized(map) { map.entries.map { it.toPair() } }) handler(AddRemove.Add, key, value)
  }

  override fun toString(): String = map.toString()
}

/** A call: the side that owns it sets a handler with [set]; the other side starts it. */
class RdCall<TReq, TRes> {
  @Volatile
  private var handler: (suspend (TReq) -> TRes)? = null

  fun set(handler: (TReq) -> TRes) {
    this.handler = { handler(it) }
  }

  fun setSuspend(handler: suspend (TReq) -> TRes) {
    this.handler = handler
  }

  suspend fun startSuspending(request: TReq): TRes {
    val current = handler ?: throw IllegalStateException("No handler is set for this call")
    return current(request)
  }

  /** Starts the call and blocks until its result. */
  fun sync(request: TReq): TRes = kotlinx.coroutines.runBlocking { startSuspending(request) }
}
