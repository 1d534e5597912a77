// Stand-in for the IDE platform's console view (com.intellij.execution.impl): a panel showing its editor.
package com.intellij.execution.impl

import com.intellij.openapi.editor.Editor
import java.awt.BorderLayout
import javax.swing.JPanel

open class ConsoleViewImpl(val editor: Editor) : JPanel(BorderLayout()) {
  init {
    add(editor.component, BorderLayout.CENTER)
  }
}
