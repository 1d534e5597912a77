/*
 * Tests toBeModel, which turns Swing components into Be* model controls bound in both directions
 * for as long as a lifetime lives. TrackOptions sets the directions: componentChangeTrack lets
 * Swing edits update the model, modelChangeTrack lets client edits update Swing, and
 * beforeModelChange and afterModelChange run around a client edit. The cases cover panels, text
 * fields, scroll panes with lists, plain and editable combo boxes, and NewItemSimplePopupPanel. In
 * that panel the text box moves the selection in the template list, and the panel's contents
 * decide which control it converts to.
 */
package com.jetbrains.rdserver.ui

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.intellij.util.Consumer
import com.jetbrains.ide.model.uiautomation.*
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import example.ExampleHost
import example.pressShortcut
import java.awt.Canvas
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextField
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertSame

class ConvertersTest {
  private val host = ExampleHost()
  private val lifetime = LifetimeDefinition()
  /**
   * Both directions are tracked unless a test turns one off.
   */
  private fun options(componentChangeTrack: Boolean = true, modelChangeTrack: Boolean = true) =
    TrackOptions(host.session, componentChangeTrack, modelChangeTrack)

  @Test
  fun `panel converts to a grid and the client's text reaches the field`() {
    val field = JTextField("draft")
    // Children become grid items in the order they were added.
    val grid = assertIs<BeGrid>(JPanel().apply { add(JLabel("Name:")); add(field) }.toBeModel(options(), lifetime))
    assertEquals("Name:", assertIs<BeLabel>(grid.items[0]).text.value)
    assertIs<BeTextBox>(grid.items[1]).text.set("report.txt")
    assertEquals("report.txt", field.text)
  }

  @Test
  fun `Swing edits reach the model only when tracked and while the lifetime lives`() {
    val tracked = JTextField("a")
    val untracked = JTextField("a")
    val trackedBox = tracked.toBeModel(options(), lifetime) as BeTextBox
    val untrackedBox = untracked.toBeModel(options(componentChangeTrack = false), lifetime) as BeTextBox
    tracked.text = "b"
    untracked.text = "b"
    assertEquals("b", trackedBox.text.value)
    assertEquals("a", untrackedBox.text.value)
    // After the lifetime ends, the tracked box is expected to keep "b" even though the field
    // changes to "z".
    lifetime.terminate()
    tracked.text = "z"
    assertEquals("b", trackedBox.text.value)
  }

  @Test
  fun `scroll pane shows its list as lines and other components as empty labels`() {
    val list = JList(arrayOf("x", "y")).apply { selectedIndex = 1 }
    val grid = assertIs<BeTreeGrid>(JScrollPane(list).toBeModel(options(), lifetime))
    assertEquals(listOf("x", "y"), grid.fakeRoot.children.map { (it.content as BeLabel).text.value })
    assertEquals(listOf(false, true), grid.fakeRoot.children.map { it.isSelected.value })
    // A Canvas is expected to convert to a label with empty text.
    assertEquals("", (toBeModel(Canvas(), options(), lifetime) as BeLabel).text.value)
  }

  @Test
  fun `combo box shows Swing's items and the client's pick reaches Swing inside the hooks`() {
    val combo = JComboBox(arrayOf("a", "b", "c")).apply { selectedIndex = 1 }
    val hooks = ArrayList<String>()
    val options = TrackOptions(host.session, beforeModelChange = { hooks += "b${combo.selectedIndex}" }, afterModelChange = { hooks += "a${combo.selectedIndex}" })
    val box = assertIs<BeComboBox>(combo.toBeModel(options, lifetime))
    assertEquals(listOf("a", "b", "c"), box.items.value.map { (it as BeLabel).text.value })
    assertEquals(1, box.selectedIndex.value)
    assertEquals(ValidationStates.validationPassed, box.validationResult.value.state)
    // The hooks bracket the write: the first sees the old index 1 and the second the new index 2,
    // giving ["b1", "a2"].
    box.selectedIndex.set(2)
    assertEquals(2, combo.selectedIndex)
    assertEquals(listOf("b1", "a2"), hooks)
  }

  @Test
  fun `combo box ignores untracked picks, follows model edits, and converts editable and disabled ones`() {
    val combo = JComboBox(arrayOf("a", "b")).apply { isEnabled = false }
    val box = combo.toBeModel(options(modelChangeTrack = false), lifetime) as BeComboBox
    assertFalse(box.enabled.value)
    // With modelChangeTrack off, the client's pick does not reach Swing, yet Swing's own edits
    // such as addItem still update the items.
    box.selectedIndex.set(1)
    assertEquals(0, combo.selectedIndex)
    combo.addItem("c")
    assertEquals(listOf("a", "b", "c"), box.items.value.map { (it as BeLabel).text.value })

    val editable = JComboBox(arrayOf("x", "y")).apply { isEditable = true }
    // An editable combo converts to a BeEditorComboBox with a text box as editor and both values.
    val editor = assertIs<BeEditorComboBox>(editable.toBeModel(options(), lifetime))
    assertIs<BeTextBox>(editor.editor)
    assertEquals(2, editor.values.size)
    editor.selectedIndex.set(1)
    assertEquals(1, editable.selectedIndex)
  }

  /**
   * Builds a new-item popup with an optional text field first and the templates' list in a scroll
   * pane second, so converted grids hold the text box at index 0 and the list at index 1; applied
   * counts calls of applyAction.
   */
  private class Popup(vararg templates: String, withField: Boolean = true) {
    val list = JList(arrayOf(*templates))
    var applied = 0
    val panel = NewItemSimplePopupPanel().apply {
      if (withField) add(JTextField("Foo"))
      if (templates.isNotEmpty()) add(JScrollPane(list))
      applyAction = Consumer { applied++ }
    }
  }

  @Test
  fun `Down in the new-item text box selects the next template`() {
    val popup = Popup("Class", "Interface", "Enum").apply { list.selectedIndex = 0 }
    val grid = assertIs<BeGrid>(popup.panel.toBeModel(options(), lifetime))
    // Down in the text box moves the list's selection from 0 to 1, and the converted tree grid's
    // selection follows.
    pressShortcut(grid.items[0], CommonShortcuts.getMoveDown())
    assertEquals(1, popup.list.selectedIndex)
    assertEquals(listOf(false, true, false), (grid.items[1] as BeTreeGrid).fakeRoot.children.map { it.isSelected.value })
  }

  @Test
  fun `new-item popup wraps, ignores no selection, applies once per gesture and degrades`() {
    val popup = Popup("Class", "Interface", "Enum")
    val grid = popup.panel.toBeModel(options(), lifetime) as BeGrid
    // With no selection, Up changes nothing; from the first row it wraps to the last (0 → 2), and
    // Down from the last wraps back to 0.
    pressShortcut(grid.items[0], CommonShortcuts.getMoveUp())
    assertEquals(-1, popup.list.selectedIndex)
    popup.list.selectedIndex = 0
    pressShortcut(grid.items[0], CommonShortcuts.getMoveUp())
    assertEquals(2, popup.list.selectedIndex)
    pressShortcut(grid.items[0], CommonShortcuts.getMoveDown())
    assertEquals(0, popup.list.selectedIndex)
    // Enter and a double click on the list each apply once, so applied goes 1 then 2.
    pressShortcut(grid.items[0], CommonShortcuts.ENTER)
    assertEquals(1, popup.applied)
    grid.items[1].doubleClick.fire(Unit)
    assertEquals(2, popup.applied)

    val single = Popup("Class")
    // With a single template only the text box is kept; without a field the list alone converts,
    // and with neither the panel becomes a label.
    assertIs<BeTextBox>(single.panel.toBeModel(options(), lifetime))
    assertIs<BeTreeGrid>(Popup("Class", "Enum", withField = false).panel.toBeModel(options(), lifetime))
    assertIs<BeLabel>(Popup(withField = false).panel.toBeModel(options(), lifetime))
  }
}
