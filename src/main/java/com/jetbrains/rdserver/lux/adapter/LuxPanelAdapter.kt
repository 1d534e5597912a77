package com.jetbrains.rdserver.lux.adapter

import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.KeyEventPostProcessor
import java.awt.KeyboardFocusManager
import java.awt.Window

/** The adapter of a host window made for a luxified component. */
class LuxPanelAdapter(lifetime: Lifetime, model: LxPanel, window: Window) : LuxComponentAdapter(lifetime, model, window) {
  // Reports whether a key event went through the action without being consumed
  override fun runWithKeyEventCatching(action: () -> Unit): Boolean {
    var unconsumed = false
    val processor = KeyEventPostProcessor { e ->
      if (!e.isConsumed) unconsumed = true
      false
    }
    val focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager()
    focusManager.addKeyEventPostProcessor(processor)
    try {
      action()
    } finally {
      focusManager.removeKeyEventPostProcessor(processor)
    }
    return unconsumed
  }
}
