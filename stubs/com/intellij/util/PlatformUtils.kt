// Stand-in for the IDE platform's product checks (com.intellij.util.PlatformUtils): the stand-in host
// is a plain IDE, so each check answers false.
package com.intellij.util

object PlatformUtils {
  @JvmStatic
  fun isCLion(): Boolean = false

  @JvmStatic
  fun isAppCode(): Boolean = false
}
