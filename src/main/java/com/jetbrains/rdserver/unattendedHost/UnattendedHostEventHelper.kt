package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.LxEvent
import com.jetbrains.rd.ide.model.LxKeyEvent
import com.jetbrains.rd.ide.model.LxKeyEventType
import com.jetbrains.rd.ide.model.LxMouseEvent
import com.jetbrains.rd.ide.model.LxMouseEventType
import java.awt.AWTEvent
import java.awt.KeyboardFocusManager
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import javax.swing.RootPaneContainer
import javax.swing.SwingUtilities

/** Turns a client's input in a lux window into an AWT event and dispatches it. */
object UnattendedHostEventHelper {
  /**
   * A mouse event, its point given in the content pane, goes to [window], and AWT passes it on as for a real
   * window: to the component under the point, a drag or release to the pressed one (so [lastPressed] is not
   * needed), with entered and exited events; a key event goes to the focus owner in [window], else to [window].
   */
  fun convertAndDispatchLxEvent(session: ClientAppSession, event: LxEvent, window: Window, lastPressed: MouseEvent?): AWTEvent? {
    val awtEvent = when (event) {
      is LxMouseEvent -> toMouseEvent(event, window)
      is LxKeyEvent -> toKeyEvent(event, window)
      else -> return null
    }
    IdeEventQueue.getInstance().dispatchEvent(awtEvent)
    return awtEvent
  }

  private fun toMouseEvent(event: LxMouseEvent, window: Window): MouseEvent {
    val contentPane = (window as? RootPaneContainer)?.contentPane ?: window
    val point = SwingUtilities.convertPoint(contentPane, event.x, event.y, window)
    val id = when (event.type) {
      LxMouseEventType.Pressed -> MouseEvent.MOUSE_PRESSED
      LxMouseEventType.Released -> MouseEvent.MOUSE_RELEASED
      LxMouseEventType.Clicked -> MouseEvent.MOUSE_CLICKED
      LxMouseEventType.Moved -> MouseEvent.MOUSE_MOVED
      LxMouseEventType.Dragged -> MouseEvent.MOUSE_DRAGGED
    }
    val moving = event.type == LxMouseEventType.Moved || event.type == LxMouseEventType.Dragged
    val held = event.type == LxMouseEventType.Pressed || event.type == LxMouseEventType.Dragged
    val modifiers = event.modifiers or (if (held && event.button > 0) InputEvent.getMaskForButton(event.button) else 0)
    return MouseEvent(window, id, System.currentTimeMillis(), modifiers, point.x, point.y, event.clickCount, false,
                      if (moving) MouseEvent.NOBUTTON else event.button)
  }

  private fun toKeyEvent(event: LxKeyEvent, window: Window): KeyEvent {
    val target = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner?.takeIf { SwingUtilities.isDescendingFrom(it, window) }
                 ?: window
    val id = when (event.type) {
      LxKeyEventType.Typed -> KeyEvent.KEY_TYPED
      LxKeyEventType.Pressed -> KeyEvent.KEY_PRESSED
      LxKeyEventType.Released -> KeyEvent.KEY_RELEASED
    }
    val keyCode = if (event.type == LxKeyEventType.Typed) KeyEvent.VK_UNDEFINED else event.keyCode
    return KeyEvent(target, id, System.currentTimeMillis(), event.modifiers, keyCode, event.keyChar)
  }
}
