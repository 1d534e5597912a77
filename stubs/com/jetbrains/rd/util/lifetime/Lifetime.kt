// Stand-in for the rd library's lifetimes (com.jetbrains.rd.util.lifetime): a small working replacement.
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** A span of time; actions registered on it run in reverse order when it terminates. */
open class Lifetime internal constructor() {
  private val actions = ArrayList<() -> Unit>()
  private var scope: CoroutineScope? = null

  @Volatile
  internal var alive = true

  companion object {
    /** A lifetime that never ends. */
    val Eternal: Lifetime = LifetimeDefinition()
  }

  /** Runs [action] when this lifetime terminates, at once if it already has. */
  fun onTermination(action: () -> Unit) {
    if (!onTerminationIfAlive(action)) action()
  }

  fun onTerminationIfAlive(action: () -> Unit): Boolean = synchronized(actions) {
    if (!alive) return false
    actions.add(action)
    true
  }

  /** Calls [opening] and registers [terminationAction] while alive; null when already terminated. */
  fun <T> bracketIfAlive(opening: () -> T, terminationAction: () -> Unit): T? {
    if (!alive) return null
    val result = opening()
    if (!onTerminationIfAlive(terminationAction)) terminationAction()
    return result
  }

  fun createNested(): LifetimeDefinition = LifetimeDefinition(this)

  /** A coroutine scope cancelled when this lifetime ends. */
  val coroutineScope: CoroutineScope
    get() = synchronized(actions) {
      scope ?: CoroutineScope(SupervisorJob() + Dispatchers.Default).also {
        scope = it
        if (!alive) it.cancel()
      }
    }

  internal fun terminateInternal() {
    val toRun: List<() -> Unit>
    synchronized(actions) {
      if (!alive) return
      alive = false
      toRun = actions.reversed()
      actions.clear()
    }
    for (action in toRun) {
      try {
        action()
      } catch (t: Throwable) {
        t.printStackTrace()
      }
    }
    synchronized(actions) { scope }?.cancel()
  }
}

/** A lifetime that can be terminated by its owner. */
class LifetimeDefinition() : Lifetime() {
  constructor(parent: Lifetime) : this() {
    if (!parent.onTerminationIfAlive { terminate() }) terminate()
  }

  val lifetime: Lifetime get() = this

  /** Terminates this lifetime; repeated and re-entrant calls do nothing. */
  fun terminate() = terminateInternal()
}

val Lifetime.isAlive: Boolean get() = alive
val Lifetime.isNotAlive: Boolean get() = !alive

/** A lifetime that ends when either of the two ends. */
infix fun Lifetime.intersect(other: Lifetime): Lifetime {
  val definition = LifetimeDefinition(this)
  if (!other.onTerminationIfAlive { definition.terminate() }) definition.terminate()
  return definition
}
