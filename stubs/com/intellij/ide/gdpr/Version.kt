// Stand-in for the IDE platform's agreement version (com.intellij.ide.gdpr).
package com.intellij.ide.gdpr

data class Version(val major: Int, val minor: Int) {
  override fun toString(): String = "$major.$minor"
}
