// Stand-in for the rd.ui Be DSL (com.jetbrains.rd.ui.bedsl.dsl): builders of Be controls and the
// modifiers that set a control's layout properties and return it.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeBorder
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeSize
import com.jetbrains.rd.util.lifetime.Lifetime

fun label(text: String): BeLabel = BeLabel(false).apply { this.text.set(text) }

class BeGridBuilder {
  internal val items = ArrayList<BeControl>()
  fun row(content: () -> BeControl) {
    items.add(content())
  }
}

fun verticalGrid(build: BeGridBuilder.() -> Unit): BeGrid =
  BeGrid(BeGridBuilder().apply(build).items)

/** A combo box of [items] presented by [present]; the client's pick of an index calls [onSelect] with that item. */
fun <T> Lifetime.combobox(items: List<T>, selected: T, id: String, onSelect: (T) -> Unit, present: (T) -> BeControl): BeComboBox {
  val box = BeComboBox()
  box.controlId.set(id)
  box.items.set(items.map(present))
  box.selectedIndex.set(items.indexOf(selected))
  box.selectedIndex.change.advise(this) { index -> items.getOrNull(index)?.let(onSelect) }
  return box
}

fun <T : BeControl> T.withBorder(border: BeBorder): T = apply { this.border.set(border) }
fun <T : BeControl> T.withMargin(margin: BeMargin): T = apply { this.margin.set(margin) }
fun <T : BeControl> T.withPreferredSize(width: Int, height: Int): T = apply { preferredSize.set(BeSize(width, height)) }
fun <T : BeControl> T.withMinSize(width: Int, height: Int): T = apply { minSize.set(BeSize(width, height)) }
fun <T : BeControl> T.withMaxSize(width: Int, height: Int): T = apply { maxSize.set(BeSize(width, height)) }
