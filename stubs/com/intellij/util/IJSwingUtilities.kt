// Stand-in for the IDE platform's Swing helpers (com.intellij.util).
package com.intellij.util

import java.awt.Component
import javax.swing.SwingUtilities

object IJSwingUtilities {
  @JvmStatic
  fun updateComponentTreeUI(component: Component?) {
    component?.let { SwingUtilities.updateComponentTreeUI(it) }
  }
}
