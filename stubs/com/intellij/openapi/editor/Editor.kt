// Stand-in for the IDE platform's editor model (com.intellij.openapi.editor): documents holding
// text, editors showing a document with a caret, and the factory that creates and releases editors.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import java.awt.Point
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

interface Document : UserDataHolder {
  val text: String
  fun setText(text: CharSequence)
}

class DocumentImpl(text: CharSequence) : Document, UserDataHolder by UserDataHolderBase() {
  @Volatile
  override var text: String = text.toString()
    private set

  /**
   * The platform's document fires change events to its document listeners on setText; this stub
   * only replaces the text.
   */
  override fun setText(text: CharSequence) {
    this.text = text.toString()
  }
}

enum class EditorKind { MAIN_EDITOR, DIFF }

data class LogicalPosition(val line: Int, val column: Int, val leansForward: Boolean = false)

data class VisualPosition(val line: Int, val column: Int, val leansRight: Boolean = false)

class CaretModel(private val document: Document) {
  @Volatile
  var offset: Int = 0
    private set

  fun moveToOffset(offset: Int) {
    this.offset = offset.coerceIn(0, document.text.length)
  }
}

interface Editor : UserDataHolder {
  val document: Document
  val editorKind: EditorKind
  val caretModel: CaretModel
  val markupModel: MarkupModel
  val isDisposed: Boolean
  val component: JComponent
  val contentComponent: JComponent

  /**
   * The platform maps through folding, soft wraps and tabs; this stub copies line and column
   * unchanged.
   */
  fun visualToLogicalPosition(position: VisualPosition): LogicalPosition = LogicalPosition(position.line, position.column, position.leansRight)

  fun xyToLogicalPosition(point: Point): LogicalPosition
}

/** Creates editors; listeners hear of each editor created and released. */
class EditorFactory {
  private val editors = CopyOnWriteArrayList<Editor>()
  private val listeners = CopyOnWriteArrayList<EditorFactoryListener>()

  fun createDocument(text: CharSequence): Document = DocumentImpl(text)

  fun createEditor(document: Document, project: Project? = null, kind: EditorKind = EditorKind.MAIN_EDITOR): Editor {
    val editor = EditorImpl(document, kind)
    editors.add(editor)
    listeners.forEach { it.editorCreated(EditorFactoryEvent(editor)) }
    return editor
  }

  fun releaseEditor(editor: Editor) {
    if (!editors.remove(editor)) return
    (editor as? EditorImpl)?.release()
    listeners.forEach { it.editorReleased(EditorFactoryEvent(editor)) }
  }

  fun addEditorFactoryListener(listener: EditorFactoryListener, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }

  companion object {
    @JvmStatic
    fun getInstance(): EditorFactory = com.intellij.openapi.components.service()
  }
}
