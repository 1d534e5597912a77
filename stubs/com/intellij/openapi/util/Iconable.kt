// Stand-in for the IDE platform's Iconable (com.intellij.openapi.util).
package com.intellij.openapi.util

import javax.swing.Icon

interface Iconable {
  fun getIcon(flags: Int): Icon?
}
