// Stand-in for the IDE platform's tool window registrations (com.intellij.openapi.wm): the host's
// tool windows, each an id with the factory that fills it.
package com.intellij.openapi.wm

import com.intellij.openapi.extensions.ExtensionPointName

interface ToolWindowFactory

class ToolWindowEP(val id: String, val factory: ToolWindowFactory) {
  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<ToolWindowEP> = ExtensionPointName("")
  }
}
