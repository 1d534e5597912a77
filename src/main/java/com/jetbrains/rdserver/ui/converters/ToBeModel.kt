/*
 * Turns a Swing component tree into Be controls by choosing a converter from the component's type.
 * Containers become vertical grids with one row per child. Lists, text components and labels are
 * bound both ways: with `componentChangeTrack`, Swing listeners push changes to the control until
 * `lt` ends, and the client's edits reach Swing through `clientWrite` only when `modelChangeTrack`
 * is set.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.custom.NewItemSimplePopupPanelConverter
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.setTextFrom
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.toBeLabel
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.withBorder
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.withSizeConstraints
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil
import java.awt.Component
import java.awt.Container
import java.beans.PropertyChangeListener
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JScrollPane
import javax.swing.JViewport
import javax.swing.ListCellRenderer
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.event.ListSelectionListener
import javax.swing.text.JTextComponent

fun JComponent.toBeModel(options: TrackOptions, lt: Lifetime): BeControl = toBeModel(this, options, lt)

/** The Be model of [component], kept in step with it as [options] say until [lt] ends. */
fun toBeModel(component: Component, options: TrackOptions, lt: Lifetime): BeControl {
  // Border and size constraints are added only for `JComponent`; plain AWT components keep the
  // bare control.
  val control = convert(component, options, lt)
  if (component !is JComponent) return control
  return control.withBorder(component, options.conversionContext).withSizeConstraints(component, options.conversionContext)
}

/**
 * The order of the branches matters. The popup panel, scroll pane, viewport, list, text and label
 * types are all containers too, so they must be matched before the general `Container` branch. The
 * casts take the element type as `Any?`.
 */
@Suppress("UNCHECKED_CAST")
private fun convert(component: Component, options: TrackOptions, lt: Lifetime): BeControl = when (component) {
  is NewItemSimplePopupPanel -> NewItemSimplePopupPanelConverter().convert(component, options, lt)
  is JComboBox<*> -> JComboBoxConverter<Any?>().convert(component as JComboBox<Any?>, options, lt)
  is JScrollPane -> scrollView(component.viewport?.view, options, lt)
  is JViewport -> scrollView(component.view, options, lt)
  is JList<*> -> tracked(component, options, lt, listGrid(component as JList<Any?>, options, lt))
  is JTextComponent -> tracked(component, options, lt, textBox(component, options, lt))
  is JLabel -> tracked(component, options, lt, label(component, options, lt))
  is Container -> {
    // Each child is converted recursively into its own row, with the same options and lifetime.
    val grid = verticalGrid { component.components.forEach { child -> row { toBeModel(child, options, lt) } } }
    // Only `JComponent` containers get default properties and tracking.
    if (component is JComponent) tracked(component, options, lt, grid) else grid
  }
  else -> ComponentConverterUtil.run { "".toBeLabel() }
}

/**
 * Copies the default properties onto the control and, if the options say so, tracks them. It
 * returns the same control.
 */
private fun tracked(component: JComponent, options: TrackOptions, lt: Lifetime, control: BeControl): BeControl {
  ComponentPropertiesTrackerUtil.trackComponentDefaultProperties(component, options, control, lt)
  return control
}

/**
 * Copies every option but the context, and optionally the component-tracking flag.
 */
private fun TrackOptions.withContext(context: BeConversionContext, componentChangeTrack: Boolean = this.componentChangeTrack) =
  TrackOptions(session, componentChangeTrack, modelChangeTrack, context, beforeModelChange, afterModelChange, modelChangeComponentProvider)

/** Applies a client's edit to Swing, if the options let the client edit. */
private fun TrackOptions.clientWrite(write: () -> Unit) {
  // When client edits are off, nothing runs, not even the hooks. If `write` throws,
  // `afterModelChange` does not run.
  if (!modelChangeTrack) return
  beforeModelChange?.invoke()
  write()
  afterModelChange?.invoke()
}

/**
 * A missing view becomes an empty label. Otherwise the view is converted in the scroll-pane
 * context, and the scroll pane itself adds nothing.
 */
private fun scrollView(view: Component?, options: TrackOptions, lt: Lifetime): BeControl =
  if (view == null) ComponentConverterUtil.run { "".toBeLabel() } else toBeModel(view, options.withContext(BeConversionContext.SCROLL_PANE), lt)

/**
 * Creates one line per model element that exists at conversion time; later changes update only the
 * selection of those lines.
 */
private fun listGrid(list: JList<Any?>, options: TrackOptions, lt: Lifetime): BeTreeGrid {
  val grid = BeTreeGrid()
  val renderer: ListCellRenderer<in Any?> = list.cellRenderer
  // Cells are converted without Swing tracking, so no listeners go onto the renderer's components.
  val cellOptions = options.withContext(BeConversionContext.TREE_GRID, componentChangeTrack = false)
  for (i in 0 until list.model.size) {
    // Each cell is rendered with its current selection and without focus.
    val cell = renderer.getListCellRendererComponent(list, list.model.getElementAt(i), i, list.isSelectedIndex(i), false)
    val line = BeTreeGridLine(toBeModel(cell, cellOptions, lt))
    line.isSelected.set(list.isSelectedIndex(i))
    line.isSelected.change.advise(lt) { selected ->
      if (list.isSelectedIndex(i) != selected) options.clientWrite {
        // Selects or deselects the single index `i`, leaving other selected rows as they are.
        if (selected) list.addSelectionInterval(i, i) else list.removeSelectionInterval(i, i)
      }
    }
    grid.fakeRoot.children.add(line)
  }
  if (options.componentChangeTrack) {
    val listener = ListSelectionListener {
      // Any selection event re-reads every line, taking each line's index as its list index.
      grid.fakeRoot.children.forEachIndexed { i, line -> line.isSelected.set(list.isSelectedIndex(i)) }
    }
    // The listener is added now if `lt` is alive and removed when `lt` ends.
    lt.bracketIfAlive({ list.addListSelectionListener(listener) }, { list.removeListSelectionListener(listener) })
  }
  return grid
}

private fun textBox(component: JTextComponent, options: TrackOptions, lt: Lifetime): BeTextBox {
  val box = BeTextBox()
  box.text.set(component.text)
  // The inequality check stops the text that the document listener just copied from Swing from
  // being written back.
  box.text.change.advise(lt) { text -> if (component.text != text) options.clientWrite { component.text = text } }
  if (options.componentChangeTrack) {
    val listener = object : DocumentListener {
      override fun insertUpdate(e: DocumentEvent) = box.text.set(component.text)
      override fun removeUpdate(e: DocumentEvent) = box.text.set(component.text)
      // `changedUpdate` reports attribute changes, not text changes, so it is ignored.
      override fun changedUpdate(e: DocumentEvent) = Unit
    }
    val document = component.document
    lt.bracketIfAlive({ document.addDocumentListener(listener) }, { document.removeDocumentListener(listener) })
  }
  return box
}

private fun label(component: JLabel, options: TrackOptions, lt: Lifetime): BeLabel {
  val label = BeLabel(false)
  // Text, foreground and mnemonic index are read together.
  label.setTextFrom(component.text, component.foreground, component.displayedMnemonicIndex)
  if (options.componentChangeTrack) {
    val listener = PropertyChangeListener { label.setTextFrom(component.text, component.foreground, component.displayedMnemonicIndex) }
    // Only `text` is watched, so a change to foreground or mnemonic alone shows up only at the
    // next text change.
    lt.bracketIfAlive({ component.addPropertyChangeListener("text", listener) }, { component.removePropertyChangeListener("text", listener) })
  }
  return label
}
