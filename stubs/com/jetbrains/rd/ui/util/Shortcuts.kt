// Stand-in for the rd.ui shortcut presentation (com.jetbrains.rd.ui.util).
package com.jetbrains.rd.ui.util

import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.ShortcutSet
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.KeyStroke

private fun KeyStroke.text(): String =
  listOf(InputEvent.getModifiersExText(modifiers), KeyEvent.getKeyText(keyCode)).filter { it.isNotEmpty() }.joinToString("+")

/** The text of each keyboard shortcut of the set; null when it has none. */
fun getStringPresentation(shortcutSet: ShortcutSet): List<String>? =
  shortcutSet.getShortcuts().filterIsInstance<KeyboardShortcut>()
    .map { it.firstKeyStroke.text() }
    .ifEmpty { null }
