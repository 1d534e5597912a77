// Stand-in for the IDE platform's editor factory events (com.intellij.openapi.editor.event).
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Editor

class EditorFactoryEvent(val editor: Editor)

interface EditorFactoryListener {
  fun editorCreated(event: EditorFactoryEvent) {}
  fun editorReleased(event: EditorFactoryEvent) {}
}
