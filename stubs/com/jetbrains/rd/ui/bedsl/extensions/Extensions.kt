// Stand-in for the rd.ui Be DSL's tree walks (com.jetbrains.rd.ui.bedsl.extensions).
package com.jetbrains.rd.ui.bedsl.extensions

import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeEditorComboBox
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine

private fun BeControl.childControls(): List<BeControl> = when (this) {
  is BeGrid -> items
  is BeBehaviorControl -> listOf(content)
  is BeEditorComboBox -> listOf(editor)
  is BeTreeGrid -> fakeRoot.children
  is BeTreeGridLine -> listOfNotNull(content) + children
  else -> emptyList()
}

/** This control and all below it, depth first, self first. */
fun BeControl.descendants(): Sequence<BeControl> = sequence {
  yield(this@descendants)
  for (child in childControls()) yieldAll(child.descendants())
}

fun <T : BeControl> BeControl.descendantsOfType(type: Class<T>): Sequence<T> = descendants().filterIsInstance(type)
