// Stand-in for the IDE platform's editor factory events (com.intellij.openapi.editor.event).
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory

class EditorFactoryEvent(val factory: EditorFactory, val editor: Editor)

interface EditorFactoryListener {
  fun editorCreated(event: EditorFactoryEvent) {}
  fun editorReleased(event: EditorFactoryEvent) {}
}
