/*
 * Gives each editor created while the session's client is the current client a control id made of
 * its document's id and a per-host counter. The synchronizer is stored both in a map by id and on
 * the editor's user data. The document synchronizer is made on demand first, so the editor's
 * document is always registered with BackendDocumentHost. When the editor is released, the map
 * entry and the user data are cleared.
 */
package com.jetbrains.rdserver.editors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.RdCaretState
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.requests.getEngine
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

private val SYNCHRONIZER_KEY = Key.create<EditorSynchronizer>("BackendEditorHost.synchronizer")

/** The editor's id at its client; null when it is not shown to a client. */
val Editor.textControlId: TextControlId? get() = BackendEditorHost.getSynchronizer(this)?.textControlId

/** An editor shown to the session's client, which knows it by [textControlId]. */
class EditorSynchronizer(private val session: ClientAppSession, val editor: Editor, val textControlId: TextControlId) {
  /** Puts the caret offset into the session's current patch. */
  fun sendInitialCaretState() {
    // Fails with IllegalStateException when no patch session is open on the session's engine.
    val patchSession = checkNotNull(session.getEngine().currentSession) { "No patch session is open" }
    patchSession.changeScope.add(RdCaretState(textControlId, editor.caretModel.offset))
  }
}

/** Synchronizes each editor created for the session's client, until the editor is released. */
class BackendEditorHost(private val session: ClientAppSession) : Disposable {
  private val synchronizers = ConcurrentHashMap<TextControlId, EditorSynchronizer>()
  private val nextControlId = AtomicInteger()

  init {
    EditorFactory.getInstance().addEditorFactoryListener(object : EditorFactoryListener {
      override fun editorCreated(event: EditorFactoryEvent) {
        // Editors created under any other client id are ignored, so they have no synchronizer and
        // their textControlId is null.
        if (ClientId.current == session.clientId) synchronize(event.editor)
      }

      override fun editorReleased(event: EditorFactoryEvent) {
        val synchronizer = getSynchronizer(event.editor) ?: return
        // The user data is cleared only if this same synchronizer was still mapped under its id.
        if (synchronizers.remove(synchronizer.textControlId, synchronizer)) event.editor.putUserData(SYNCHRONIZER_KEY, null)
      }
    }, this)
  }

  private fun synchronize(editor: Editor) {
    val documentSynchronizer = BackendDocumentHost.getInstance(session).getOrCreateSynchronizer(editor.document)
    // The counter is shared by all documents and starts at 1. For example, the third editor
    // created gets 3 as its second part, whatever its document.
    val id = TextControlId(documentSynchronizer.documentId, nextControlId.incrementAndGet())
    val synchronizer = EditorSynchronizer(session, editor, id)
    synchronizers[id] = synchronizer
    editor.putUserData(SYNCHRONIZER_KEY, synchronizer)
  }

  fun tryGetSynchronizer(id: TextControlId): EditorSynchronizer? = synchronizers[id]

  /**
   * Disposing the host still removes the editor factory listener, which was registered with this
   * host as its parent disposable.
   */
  override fun dispose() {}

  companion object {
    fun getInstance(session: ClientAppSession): BackendEditorHost = session.service()

    fun getSynchronizer(editor: Editor): EditorSynchronizer? = editor.getUserData(SYNCHRONIZER_KEY)
  }
}
