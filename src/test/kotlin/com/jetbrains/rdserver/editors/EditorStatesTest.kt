/*
 * Tests getEditorStates: the patch of text and caret states built for a client's editors, and the
 * markup it then sends to the client. Each test opens its editors through a fresh ExampleHost
 * whose session is shared by all the cases. Further cases cover a second project, released and
 * unknown editors, a patch session left open, a disposed session and the protocol accessors.
 */
package com.jetbrains.rdserver.editors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.application
import com.jetbrains.rd.ide.model.RdCaretState
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdHighlighter
import com.jetbrains.rd.ide.model.RdMarkupTarget
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdTextChange
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.markupModel
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.requests.getEngine
import example.ExampleHost
import example.openClientEditor
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class EditorStatesTest {
  /**
   * The nanoTime suffix gives each test instance its own host name.
   */
  private val host = ExampleHost("editors-${System.nanoTime()}")
  private val session = host.session
  private val markup get() = host.protocol.markupModel.markup

  init {
    // Creates the editor host before any editor opens, so the editors opened later get text
    // control ids.
    BackendEditorHost.getInstance(session)
  }

  /**
   * After the patch, an empty invokeAndWait flushes event-thread work so the recovered markup has
   * arrived before asserting.
   */
  private fun states(vararg ids: TextControlId): RdPatch = runBlocking { getEditorStates(session, ids.toList()) }.also {
    application.invokeAndWait {}
  }

  @Test
  fun `a snapshot holds the text and caret of the client's editor, then its markup is recovered`() {
    val editor = openClientEditor(session, host.project, "hello", 3)
    val id = editor.textControlId!!
    assertSame(id, BackendEditorHost.getSynchronizer(editor)?.textControlId)
    assertEquals(RdPatch(listOf(RdTextChange(id.documentId, "hello"), RdCaretState(id, 3))), states(id))
    // Project-level markup is keyed by document and project name, and per-control markup such as
    // the selection by document and control id.
    assertEquals(mapOf(RdMarkupTarget(id.documentId, projectName = "example") to listOf(RdHighlighter(0, 5, "ERRORS")),
                       RdMarkupTarget(id.documentId, id.controlId) to listOf(RdHighlighter(1, 2, "SELECTION"))), markup.toMap())
  }

  @Test
  fun `with two projects open, each one's markup of the document reaches the client`() {
    val id = openClientEditor(session, host.project, "hello", 3).textControlId!!
    session.openProject(Project("second-project"))
    states(id)
    // The second project adds its own markup entry for the document, which is empty.
    assertEquals(setOf(listOf(RdHighlighter(0, 5, "ERRORS")), emptyList(), listOf(RdHighlighter(1, 2, "SELECTION"))), markup.toMap().values.toSet())
  }

  @Test
  fun `unknown and released editors give what is left, others' editors have no id`() {
    val editor = openClientEditor(session, host.project, "abc", 1)
    val id = editor.textControlId!!
    EditorFactory.getInstance().releaseEditor(editor)
    assertNull(editor.textControlId)
    // A released editor still yields its document text but no caret, and the unknown id 99 adds
    // nothing.
    assertEquals(RdPatch(listOf(RdTextChange(id.documentId, "abc"))), states(id, TextControlId(RdDocumentId(99), 1)))
    // Only the project-level markup target is left once the editor is released.
    assertEquals(setOf(RdMarkupTarget(id.documentId, projectName = "example")), markup.keys)
    assertNull(EditorFactory.getInstance().createEditor(EditorFactory.getInstance().createDocument("x")).textControlId)
    val other = ExampleHost("other-${System.nanoTime()}")
    // An editor created under another client's id gets no text control id.
    assertNull(ClientId.withClientId(other.session.clientId) { EditorFactory.getInstance().createEditor(editor.document) }.textControlId)
  }

  @Test
  fun `a patch session left open is reported and closed, and a disposed session gets no markup`() {
    val id = openClientEditor(session, host.project, "abc", 2).textControlId!!
    val engineErrors = { Logger.errors.count { it.category.endsWith("PatchEngine") } }
    val errors = engineErrors()
    session.getEngine().openAccumulatingSession(false, "left open")
    assertEquals(2, states(id).entries.size)
    // The left-open session is reported twice by the patch engine and then closed.
    assertEquals(2, engineErrors() - errors)
    assertTrue(!session.getEngine().hasActivePatch)
    Disposer.dispose(session)
    markup.clear()
    // After the session is disposed, a new request sends no markup.
    states(id)
    assertTrue(markup.isEmpty())
  }

  @Test
  fun `the session's protocol is the one bound, under both names`() {
    assertSame(host.protocol, session.protocol)
    assertSame(session.protocol, session.getProtocol())
    // A session whose protocol was never bound throws IllegalStateException.
    assertFailsWith<IllegalStateException> { ClientAppSession(ClientId("unbound")).getProtocol() }
  }
}
