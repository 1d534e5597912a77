/*
 * Keeps, per client session, one MarkupContributor per document-and-project pair and one per
 * editor, created on first request and reused after. A contributor pushes its markup model's
 * highlighters to the client's markup map under its target, as ranges with attribute key names,
 * replacing what was stored there before. A document or editor the session does not synchronize
 * gets no contributor.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.DocumentMarkupModel
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdHighlighter
import com.jetbrains.rd.ide.model.RdMarkupTarget
import com.jetbrains.rd.ide.model.markupModel
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.editors.BackendEditorHost
import java.util.concurrent.ConcurrentHashMap

/** Sends one markup model's highlighters to the client's markup for [target]. */
class MarkupContributor(private val session: ClientAppSession, private val target: RdMarkupTarget, private val markup: MarkupModel) {
  /** Sends all current highlighters again, in place of what the client had. */
  fun recoverMarkupState() {
    // A highlighter without a text attributes key is sent with a null name.
    val highlighters = markup.allHighlighters.map { RdHighlighter(it.startOffset, it.endOffset, it.textAttributesKey?.externalName) }
    session.protocol.markupModel.markup[target] = highlighters
  }
}

/** The session's markup contributors: one per synchronized document and project, and per synchronized editor. */
class BackendMarkupHost(private val session: ClientAppSession) {
  private val contributors = ConcurrentHashMap<Any, MarkupContributor>()

  fun getContributor(document: Document, project: Project): MarkupContributor? {
    val synchronizer = BackendDocumentHost.getInstance(session).getSynchronizer(document) ?: return null
    // The key is the document-and-project pair, so one document opened in two projects gets two
    // contributors; nothing here removes entries.
    return contributors.getOrPut(document to project) {
      // With create set to true the markup model is made if it is missing, so the result is
      // asserted non-null.
      val markup = DocumentMarkupModel.forDocument(document, project, true)!!
      MarkupContributor(session, RdMarkupTarget(synchronizer.documentId, projectName = project.name), markup)
    }
  }

  fun getContributor(editor: Editor): MarkupContributor? {
    val id = BackendEditorHost.getSynchronizer(editor)?.textControlId ?: return null
    // Editor contributors target the document id plus the editor's control id and read the
    // editor's own markup model, not the document's.
    return contributors.getOrPut(editor) { MarkupContributor(session, RdMarkupTarget(id.documentId, id.controlId), editor.markupModel) }
  }

  companion object {
    fun getInstance(session: ClientAppSession): BackendMarkupHost = session.service()
  }
}
