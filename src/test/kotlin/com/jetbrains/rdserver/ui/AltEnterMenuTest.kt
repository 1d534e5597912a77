/*
 * Builds an AltEnterMenu model over exampleIntentions() for an editor on the text "a\n\nb" and
 * drives it as a client would, by item id through executeItem, previewItem and expandSubmenu.
 * Items are looked up by the start of their text. Each test varies whether the session is the
 * controller and whether the editor was opened through the project or made straight from
 * EditorFactory, then checks the answers and the document text.
 */
package com.jetbrains.rdserver.ui

import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.project.DumbService
import com.jetbrains.ide.model.popups.*
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.ui.intentions.AltEnterMenu
import example.ExampleHost
import example.exampleIntentions
import example.openEditor
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AltEnterMenuTest {
  private val lifetime = LifetimeDefinition()
  private val text = "a\n\nb"

  private class Menu(val host: ExampleHost, val model: RdPopupMenuModel) {
    /**
     * Picks the first item whose only text part starts with the given text; first throws if
     * nothing matches, and single throws if the text has more than one part.
     */
    fun item(text: String): RdPopupMenuModelItem = model.items.value!!.items.first { it.text.parts.single().text.startsWith(text) }
  }

  private fun menu(controller: Boolean, registered: Boolean = true): Pair<Menu, com.intellij.openapi.editor.Editor> {
    val host = ExampleHost("c", controller)
    val factory = EditorFactory.getInstance()
    // openEditor opens the editor through the project; the other branch only creates one, and the
    // execute test expects that to make items fail.
    val editor = if (registered) openEditor(host.project, text) else factory.createEditor(factory.createDocument(text), host.project)
    return Menu(host, AltEnterMenu(host.projectSession, editor).createModel(lifetime, exampleIntentions())) to editor
  }

  @Test
  fun `the client executes an intention of the menu on the guest's editor`() {
    val (menu, editor) = menu(controller = false)
    // The intention puts a header line before the text, so "a\n\nb" becomes "// header\na\n\nb".
    assertTrue(menu.model.executeItem.sync(menu.item("Insert").id))
    assertEquals("// header\n$text", editor.document.text)
  }

  @Test
  fun `menu items carry kind, priority, shortcut and properties, inspections only for the controller`() {
    val (guest, _) = menu(controller = false)
    val (controller, _) = menu(controller = true)
    val texts = { m: Menu -> m.model.items.value!!.items.map { it.text.parts.single().text } }
    assertEquals(listOf("Remove blank lines", "Insert '// header'"), texts(guest))
    // Only the controller sees the inspection entry, placed between the error fix and the
    // intention.
    assertEquals(listOf("Remove blank lines", "Run inspection 'UnusedDeclaration'", "Insert '// header'"), texts(controller))
    val fix = controller.item("Remove")
    assertEquals(RdPopupMenuItemKind.ErrorFix to RdPopupMenuItemPriority.HIGH, fix.kind to fix.priority)
    val header = controller.item("Insert")
    assertEquals(RdPopupMenuItemKind.Intention, header.kind)
    assertEquals("Alt+H", header.shortcut!!.parts.single().text)
    assertTrue(header.isExpandable && header.customProperties!!.isShowSubmenu)
  }

  @Test
  fun `execute answers by the state of the item, editor, index and file`() {
    val (menu, editor) = menu(controller = false)
    // An id that matches no item answers true.
    assertTrue(menu.model.executeItem.sync(-1))
    DumbService.getInstance(menu.host.project).isDumb = true
    // While the project is dumb, execution is refused.
    assertFalse(menu.model.executeItem.sync(menu.item("Insert").id))
    DumbService.getInstance(menu.host.project).isDumb = false
    EditorFactory.getInstance().releaseEditor(editor)
    // After the editor is released, the call still answers true but leaves the text as it was.
    assertTrue(menu.model.executeItem.sync(menu.item("Insert").id))
    assertEquals(text, editor.document.text)

    val (unregistered, other) = menu(controller = false, registered = false)
    assertFalse(unregistered.model.executeItem.sync(unregistered.item("Remove").id))
    assertEquals(text, other.document.text)
  }

  @Test
  fun `preview converts html and diffs, drops other previews, and expand answers known items`() {
    val (menu, _) = menu(controller = true)
    // The Html preview comes back wrapped in pre tags; the Diff from "Remove" drops the blank
    // line, "a\n\nb" → "a\nb".
    assertEquals(RdIntentionPreviewInfo.Html("<pre>// header</pre>"), menu.model.previewItem.sync(menu.item("Insert").id))
    val diff = assertIs<RdIntentionPreviewInfo.Diff>(menu.model.previewItem.sync(menu.item("Remove").id))
    assertEquals("a\nb", diff.modifiedText)
    // The inspection entry and an unknown id both give no preview.
    assertNull(menu.model.previewItem.sync(menu.item("Run").id))
    assertNull(menu.model.previewItem.sync(-1))

    val unknown = RdPopupMenuExpandRequest(-1)
    // An unknown id leaves submenu empty, while Insert's single option becomes a one-item submenu
    // whose item can run.
    menu.model.expandSubmenu.set(unknown)
    assertNull(unknown.submenu.value)
    val request = RdPopupMenuExpandRequest(menu.item("Insert").id)
    menu.model.expandSubmenu.set(request)
    val submenu = request.submenu.value!!
    val option = submenu.items.value!!.items.single()
    assertEquals("Insert '//'", option.text.parts.single().text)
    assertTrue(submenu.executeItem.sync(option.id))
  }
}
