/*
 * Gives each document shown to a session's client a numeric id and keeps two maps to find its
 * synchronizer by document or by id. A synchronizer sends the document's whole text as one text
 * change into the patch session currently open on the session's engine.
 */
package com.jetbrains.rdserver.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdTextChange
import com.jetbrains.rdserver.requests.getEngine

/** A document shown to the session's client, which knows it by [documentId]. */
class DocumentSynchronizer(private val session: ClientAppSession, val documentId: RdDocumentId, val document: Document) {
  /** Puts the whole text into the session's current patch. */
  fun sendInitialTextChange() {
    // Fails with IllegalStateException when no patch session is open, so callers must run it
    // inside one.
    val patchSession = checkNotNull(session.getEngine().currentSession) { "No patch session is open" }
    patchSession.changeScope.add(RdTextChange(documentId, document.text))
  }
}

/** The documents of one session shown to its client, by id. */
class BackendDocumentHost(private val session: ClientAppSession) {
  private val byId = HashMap<RdDocumentId, DocumentSynchronizer>()
  private val byDocument = HashMap<Document, DocumentSynchronizer>()

  /**
   * Both maps change together under the byId lock. Nothing here removes entries, so byId.size + 1
   * yields ids 1, 2, 3 in creation order with none reused.
   */
  fun getOrCreateSynchronizer(document: Document): DocumentSynchronizer = synchronized(byId) {
    byDocument.getOrPut(document) {
      DocumentSynchronizer(session, RdDocumentId(byId.size + 1), document).also { byId[it.documentId] = it }
    }
  }

  fun getSynchronizer(document: Document): DocumentSynchronizer? = synchronized(byId) { byDocument[document] }

  fun getSynchronizer(id: RdDocumentId): DocumentSynchronizer? = synchronized(byId) { byId[id] }

  companion object {
    fun getInstance(session: ClientAppSession): BackendDocumentHost = session.service()
  }
}

fun RdDocumentId.toSynchronizerOrNull(session: ClientAppSession): DocumentSynchronizer? =
  BackendDocumentHost.getInstance(session).getSynchronizer(this)
