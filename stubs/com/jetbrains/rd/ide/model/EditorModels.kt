// Stand-in for the protocol's text models (com.jetbrains.rd.ide.model): ids of documents and of
// editors shown to the client, and a patch of changes sent to it in one go.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.ViewableMap

data class RdDocumentId(val value: Int)

data class TextControlId(val documentId: RdDocumentId, val controlId: Int)

sealed class RdPatchEntry

/** The document's whole text. */
data class RdTextChange(val documentId: RdDocumentId, val text: String) : RdPatchEntry()

data class RdCaretState(val textControlId: TextControlId, val offset: Int) : RdPatchEntry()

data class RdPatch(val entries: List<RdPatchEntry>)

/** A highlighted range of a document, as the client's markup shows it. */
data class RdHighlighter(val startOffset: Int, val endOffset: Int, val attributesKey: String?)

/** Whose markup: a document's in one project (no control id) or one editor's. */
data class RdMarkupTarget(val documentId: RdDocumentId, val controlId: Int? = null, val projectName: String? = null)

/** The highlighters the client shows, per target. */
class RdMarkupModel {
  val markup = ViewableMap<RdMarkupTarget, List<RdHighlighter>>()
}

val IProtocol.markupModel: RdMarkupModel get() = getOrCreateExtension(RdMarkupModel::class) { RdMarkupModel() }
