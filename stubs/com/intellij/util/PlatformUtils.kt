// Stand-in for the IDE platform's product checks (com.intellij.util.PlatformUtils): read from the host's platform prefix.
package com.intellij.util

object PlatformUtils {
  private val prefix: String get() = System.getProperty("platform.prefix").orEmpty()

  @JvmStatic
  fun isCLion(): Boolean = prefix == "CLion"

  @JvmStatic
  fun isAppCode(): Boolean = prefix == "AppCode"
}
