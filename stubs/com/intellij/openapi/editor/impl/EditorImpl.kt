// Stand-in for the IDE platform's editor implementation (com.intellij.openapi.editor.impl): a Swing
// content component in a scroll pane, lines of a fixed height and columns of a fixed width.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import java.awt.Point
import javax.swing.JComponent
import javax.swing.JScrollPane

class EditorImpl(
  override val document: Document,
  override val editorKind: EditorKind,
) : Editor, UserDataHolder by UserDataHolderBase() {
  override val caretModel = CaretModel(document)
  override val markupModel = MarkupModel()
  override val contentComponent: EditorComponentImpl = EditorComponentImpl(this)
  val scrollPane = JScrollPane(contentComponent)
  override val component: JComponent = javax.swing.JPanel(java.awt.BorderLayout()).apply { add(scrollPane) }

  @Volatile
  override var isDisposed: Boolean = false
    private set

  @Volatile
  var isPaintingSuppressed: Boolean = false
    private set

  fun suppressPainting(suppress: Boolean) {
    isPaintingSuppressed = suppress
  }

  internal fun release() {
    isDisposed = true
  }

  override fun xyToLogicalPosition(point: Point): LogicalPosition =
    LogicalPosition(maxOf(0, point.y) / LINE_HEIGHT, maxOf(0, point.x) / COLUMN_WIDTH)

  companion object {
    private const val LINE_HEIGHT = 16
    private const val COLUMN_WIDTH = 8
  }
}

class EditorComponentImpl(val editor: EditorImpl) : JComponent()
