// Stand-in for the IDE platform's mnemonic helper (com.intellij.openapi): a '&' in a button's or label's
// text marks its mnemonic.
package com.intellij.openapi

import java.awt.Component
import java.awt.Container
import javax.swing.AbstractButton
import javax.swing.JLabel

class MnemonicHelper {
  companion object {
    @JvmStatic
    fun init(component: Component) {
      val text = (component as? AbstractButton)?.text ?: (component as? JLabel)?.text
      val index = text?.indexOf('&') ?: -1
      if (text != null && index >= 0 && index < text.length - 1) {
        val stripped = text.removeRange(index, index + 1)
        when (component) {
          is AbstractButton -> { component.text = stripped; component.mnemonic = stripped[index].uppercaseChar().code }
          is JLabel -> { component.text = stripped; component.displayedMnemonic = stripped[index].uppercaseChar().code }
        }
      }
      (component as? Container)?.components?.forEach { init(it) }
    }
  }
}
