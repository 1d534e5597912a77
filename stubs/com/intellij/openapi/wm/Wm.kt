// Stand-in for the IDE platform's window-management API (com.intellij.openapi.wm): the focus manager,
// here the AWT keyboard focus manager, and the IDE frame marker.
package com.intellij.openapi.wm

import com.intellij.openapi.wm.ex.WindowManagerEx
import java.awt.Component
import java.awt.KeyboardFocusManager

interface IdeFrame

class IdeFocusManager private constructor() {
  val focusOwner: Component? get() = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner

  /** Moves the focus to the default place: the visible frame's last focused component. */
  fun requestDefaultFocus(forced: Boolean) {
    val frame = WindowManagerEx.getInstanceEx().findVisibleFrame()
    (frame.mostRecentFocusOwner ?: frame).requestFocus()
  }

  companion object {
    private val instance = IdeFocusManager()

    @JvmStatic
    fun getGlobalInstance(): IdeFocusManager = instance
  }
}
