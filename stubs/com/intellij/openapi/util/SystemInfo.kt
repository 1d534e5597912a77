// Stand-in for the IDE platform's system info (com.intellij.openapi.util.SystemInfo).
package com.intellij.openapi.util

object SystemInfo {
  @JvmField
  val isLinux: Boolean = System.getProperty("os.name").startsWith("Linux")
}
