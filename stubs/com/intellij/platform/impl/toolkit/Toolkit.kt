// Stand-in for the IDE's own AWT toolkit parts (com.intellij.platform.impl.toolkit): the local screens'
// configurations, focus delivery to a lightweight component, and the component the mouse was last on.
package com.intellij.platform.impl.toolkit

import java.awt.AWTEvent
import java.awt.Component
import java.awt.GraphicsConfiguration
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.FocusEvent
import java.awt.event.MouseEvent

class IdeGraphicsEnvironment private constructor() {
  /** The configuration of the local screen holding [bounds], else of the default screen. */
  fun findGraphicsConfigurationFor(bounds: Rectangle): GraphicsConfiguration {
    val environment = GraphicsEnvironment.getLocalGraphicsEnvironment()
    return environment.screenDevices.map { it.defaultConfiguration }.firstOrNull { it.bounds.intersects(bounds) }
           ?: environment.defaultScreenDevice.defaultConfiguration
  }

  companion object {
    private val instance = IdeGraphicsEnvironment()

    @JvmStatic
    fun getInstance(): IdeGraphicsEnvironment = instance
  }
}

object IdeKeyboardFocusManagerPeer {
  /** Sends FOCUS_LOST to [currentOwner] and FOCUS_GAINED to [lightweightChild], through the focus manager. */
  @JvmStatic
  fun deliverFocus(currentOwner: Component?, lightweightChild: Component, window: Window, temporary: Boolean,
                   focusedWindowChangeAllowed: Boolean, time: Long, cause: FocusEvent.Cause): Boolean {
    currentOwner?.let { it.dispatchEvent(FocusEvent(it, FocusEvent.FOCUS_LOST, temporary, lightweightChild, cause)) }
    lightweightChild.dispatchEvent(FocusEvent(lightweightChild, FocusEvent.FOCUS_GAINED, temporary, currentOwner, cause))
    return true
  }
}

object IdeMouseInfoPeer {
  @Volatile
  private var underCursor: Component? = null

  init {
    Toolkit.getDefaultToolkit().addAWTEventListener({ event: AWTEvent ->
      if (event is MouseEvent) underCursor = if (event.id == MouseEvent.MOUSE_EXITED) null else event.component
    }, AWTEvent.MOUSE_EVENT_MASK or AWTEvent.MOUSE_MOTION_EVENT_MASK)
  }

  /** The component of the last mouse event seen since the first call. */
  @JvmStatic
  fun getComponentUnderCursor(): Component? = underCursor
}
