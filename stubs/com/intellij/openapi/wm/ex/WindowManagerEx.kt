// Stand-in for the IDE platform's window manager (com.intellij.openapi.wm.ex): finds the frame windows hang on.
package com.intellij.openapi.wm.ex

import java.awt.Frame
import javax.swing.JFrame

class WindowManagerEx private constructor() {
  private val hiddenFrame by lazy { JFrame() }

  /** A visible frame, or a hidden one when none is shown. */
  fun findVisibleFrame(): JFrame = Frame.getFrames().filterIsInstance<JFrame>().firstOrNull { it.isVisible } ?: hiddenFrame

  companion object {
    private val instance = WindowManagerEx()

    @JvmStatic
    fun getInstanceEx(): WindowManagerEx = instance
  }
}
