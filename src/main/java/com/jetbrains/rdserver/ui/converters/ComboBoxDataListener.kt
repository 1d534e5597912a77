/*
 * Listens to a combo box's model and, on every change, converts the combo box again. It copies the
 * new items and selection into the existing Be combo box.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import javax.swing.JComboBox
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

/** Brings a combo box model's changes to its Be model: each change converts the combo box anew. */
class ComboBoxDataListener<T>(
  private val beComboBox: BeComboBox,
  private val converter: JComboBoxConverter<T>,
  private val component: JComboBox<T>,
  private val trackOptions: TrackOptions,
  private val lifetime: Lifetime,
) : ListDataListener {
  /**
   * The lifetime of the latest conversion; it ends when the next one replaces it.
   */
  private var current: LifetimeDefinition? = null

  private fun update() {
    // The new conversion is made before the previous lifetime ends, so the old conversion's
    // resources are released only after a replacement exists.
    val nested = LifetimeDefinition(lifetime)
    // Uses a copy of the options with both tracking flags off, keeping the session and the
    // conversion context.
    val fresh = converter.convert(component, TrackOptions(trackOptions.session, false, false, trackOptions.conversionContext), nested) as? BeComboBox
    current?.terminate()
    current = nested
    // If the result is not a `BeComboBox`, it still becomes `current`, and the Be model is left as
    // it was.
    if (fresh == null) return
    beComboBox.items.set(fresh.items.value)
    // Items are set before the index, so the index refers to the new list.
    beComboBox.selectedIndex.set(fresh.selectedIndex.value)
  }

  override fun intervalAdded(e: ListDataEvent) = update()
  override fun intervalRemoved(e: ListDataEvent) = update()
  /**
   * All three kinds of model event trigger the same full reconversion.
   */
  override fun contentsChanged(e: ListDataEvent) = update()
}
