// Stand-in for the IDE platform's shortcuts and toolbars (com.intellij.openapi.actionSystem), as the ui area calls them.
package com.intellij.openapi.actionSystem

import java.awt.event.KeyEvent
import javax.swing.KeyStroke

abstract class Shortcut

class KeyboardShortcut(val firstKeyStroke: KeyStroke) : Shortcut()

interface ShortcutSet {
  fun getShortcuts(): Array<Shortcut>
}

class CustomShortcutSet(vararg shortcuts: Shortcut) : ShortcutSet {
  private val all: Array<Shortcut> = arrayOf(*shortcuts)
  override fun getShortcuts(): Array<Shortcut> = all
}

object CommonShortcuts {
  private fun key(code: Int) = CustomShortcutSet(KeyboardShortcut(KeyStroke.getKeyStroke(code, 0)))

  @JvmField
  val ENTER: ShortcutSet = key(KeyEvent.VK_ENTER)

  @JvmStatic
  fun getMoveUp(): ShortcutSet = key(KeyEvent.VK_UP)

  @JvmStatic
  fun getMoveDown(): ShortcutSet = key(KeyEvent.VK_DOWN)
}

/** A toolbar of actions; its component's border is its own. */
interface ActionToolbar

/** Something with a shortcut of its own. */
interface ShortcutProvider {
  val shortcut: ShortcutSet?
}
