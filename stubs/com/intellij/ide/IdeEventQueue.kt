// Stand-in for the IDE platform's event queue (com.intellij.ide): dispatches an event to its source component.
package com.intellij.ide

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import java.awt.AWTEvent
import java.awt.Component

class IdeEventQueue {
  fun dispatchEvent(event: AWTEvent) {
    (event.source as? Component)?.dispatchEvent(event)
  }

  companion object {
    @JvmStatic
    fun getInstance(): IdeEventQueue = ApplicationManager.getApplication().service()
  }
}
