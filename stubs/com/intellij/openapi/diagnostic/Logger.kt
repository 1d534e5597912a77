// Stand-in for the IDE platform's logger (com.intellij.openapi.diagnostic): prints to stderr.
// Errors are also kept in [Logger.errors], so the example and the tests can read what was logged.
package com.intellij.openapi.diagnostic

import java.util.Collections

open class Logger(val category: String) {
  /** Debug and trace output is off in the stand-in host. */
  open val isDebugEnabled: Boolean get() = false
  open val isTraceEnabled: Boolean get() = false

  fun debug(message: String) = debug(message, null)
  fun debug(message: String, t: Throwable?) {
    if (isDebugEnabled) print("DEBUG", message, t)
  }

  fun trace(message: String) {
    if (isTraceEnabled) print("TRACE", message, null)
  }

  fun trace(t: Throwable) {
    if (isTraceEnabled) print("TRACE", "", t)
  }

  fun info(message: String) = print("INFO", message, null)
  fun warn(message: String) = warn(message, null)
  fun warn(t: Throwable) = warn("", t)
  fun warn(message: String, t: Throwable?) = print("WARN", message, t)

  fun error(message: String) = error(message, null)
  fun error(t: Throwable) = error(t.message.orEmpty(), t)
  fun error(message: String, t: Throwable?) {
    errors.add(LoggedError(category, message, t))
    print("ERROR", message, t)
  }

  /** Logs an error when [condition] is false; returns [condition]. */
  fun assertTrue(condition: Boolean, message: String): Boolean {
    if (!condition) error("Assertion failed: $message")
    return condition
  }

  private fun print(level: String, message: String, t: Throwable?) {
    System.err.println("[$level] $category: $message" + (t?.let { " ($it)" } ?: ""))
  }

  data class LoggedError(val category: String, val message: String, val throwable: Throwable?)

  companion object {
    /** Every error logged, in order. */
    val errors: MutableList<LoggedError> = Collections.synchronizedList(ArrayList())

    @JvmStatic
    fun getInstance(category: String): Logger = Logger(category)

    @JvmStatic
    fun getInstance(type: Class<*>): Logger = Logger("#" + type.name)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)

inline fun Logger.trace(lazyMessage: () -> String) {
  if (isTraceEnabled) trace(lazyMessage())
}

inline fun Logger.debug(e: Throwable? = null, lazyMessage: () -> String) {
  if (isDebugEnabled) debug(lazyMessage(), e)
}

/** The value, or null after logging the failure as an error. */
fun <T> Result<T>.getOrLogException(logger: Logger): T? = onFailure { logger.error(it) }.getOrNull()
