// Stand-in for the IDE platform's UI helpers (com.intellij.util.ui): scaled insets, theme names,
// mnemonics and the position trackers popups follow.
package com.intellij.util.ui

import com.intellij.ui.awt.RelativePoint
import java.awt.Component
import java.awt.Insets

object JBUI {
  /** The UI scale; 1 on a plain screen. */
  @Volatile
  var scaleFactor: Float = 1f

  fun scale(value: Float): Float = value * scaleFactor
  fun scale(value: Int): Int = Math.round(value * scaleFactor)

  object Panels {
    fun simplePanel(component: Component): javax.swing.JPanel = javax.swing.JPanel(java.awt.BorderLayout()).apply { add(component) }
  }

  object CurrentTheme {
    object StatusBar {
      object Widget {
        fun borderName(): String = "StatusBar.Widget.border"
        fun iconBorderName(): String = "StatusBar.Widget.iconBorder"
      }
    }
  }
}

/** Insets given unscaled and held scaled. */
class JBInsets(top: Int, left: Int, bottom: Int, right: Int) :
  Insets(JBUI.scale(top), JBUI.scale(left), JBUI.scale(bottom), JBUI.scale(right))

object UIUtil {
  /** The client property that holds a component's foster parent. */
  const val FOSTER_PARENT_KEY = "FosterParent"

  /** Makes [parent] stand for the Swing parent of [component] (its root pane's, for a window); null clears it. */
  fun setFosterParent(component: Component, parent: Component?) {
    val holder = (component as? javax.swing.RootPaneContainer)?.rootPane ?: component as? javax.swing.JComponent
    holder?.putClientProperty(FOSTER_PARENT_KEY, parent)
  }

  /** A mnemonic is marked by '&' before its character. */
  fun getDisplayMnemonicIndex(text: String): Int {
    val index = text.indexOf('&')
    return if (index >= 0 && index < text.length - 1) index else -1
  }

  fun removeMnemonic(text: String): String {
    val index = getDisplayMnemonicIndex(text)
    return if (index < 0) text else text.removeRange(index, index + 1)
  }
}

/** Tracks where a popup of [T] goes, relative to [component]. */
abstract class PositionTracker<T>(val component: Component?) {
  abstract fun recalculateLocation(target: T): RelativePoint?

  class Static<T>(private val point: RelativePoint?) : PositionTracker<T>(point?.originalComponent) {
    override fun recalculateLocation(target: T): RelativePoint? = point
  }
}
