// Stand-in for the IDE platform's language console (com.intellij.execution.console): a console with an input editor.
package com.intellij.execution.console

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.editor.Editor
import java.awt.BorderLayout

class LanguageConsoleImpl(editor: Editor, val consoleEditor: Editor) : ConsoleViewImpl(editor) {
  init {
    add(consoleEditor.component, BorderLayout.SOUTH)
  }
}
