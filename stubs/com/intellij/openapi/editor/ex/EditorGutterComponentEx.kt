// Stand-in for the IDE platform's editor gutter (com.intellij.openapi.editor.ex).
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Editor
import javax.swing.JComponent

abstract class EditorGutterComponentEx(val editor: Editor) : JComponent()
