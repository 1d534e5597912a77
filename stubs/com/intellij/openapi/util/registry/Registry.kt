// Stand-in for the IDE platform's registry (com.intellij.openapi.util.registry): flags the host sets; an unset one is false / "".
package com.intellij.openapi.util.registry

import java.util.concurrent.ConcurrentHashMap

object Registry {
  private val values = ConcurrentHashMap<String, String>()

  @JvmStatic
  fun `is`(key: String): Boolean = values[key].toBoolean()

  @JvmStatic
  fun stringValue(key: String): String = values[key].orEmpty()

  /** Sets [key] as the host's user would; null unsets it. */
  @JvmStatic
  fun setValue(key: String, value: String?) {
    if (value == null) values.remove(key) else values[key] = value
  }
}
