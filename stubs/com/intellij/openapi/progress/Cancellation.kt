// Stand-in for the IDE platform's cancellation helpers (com.intellij.openapi.progress).
package com.intellij.openapi.progress

object Cancellation {
  private val nonCancelable = ThreadLocal.withInitial { 0 }

  /** A section where the current thread's work is not cancelled; closing it ends the section. */
  @JvmStatic
  fun withNonCancelableSection(): AutoCloseable {
    nonCancelable.set(nonCancelable.get() + 1)
    return AutoCloseable { nonCancelable.set(nonCancelable.get() - 1) }
  }
}
