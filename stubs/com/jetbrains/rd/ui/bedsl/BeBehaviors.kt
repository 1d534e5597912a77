// Stand-in for the rd.ui Be DSL's behaviours (com.jetbrains.rd.ui.bedsl): handlers registered on the
// receiver for the lifetime; the receiver is returned.
package com.jetbrains.rd.ui.bedsl

import com.intellij.openapi.actionSystem.ShortcutSet
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeCustomShortcut
import com.jetbrains.rd.ui.util.getStringPresentation
import com.jetbrains.rd.util.lifetime.Lifetime

fun <T : BeControl> T.withCustomShortcut(lifetime: Lifetime, shortcut: ShortcutSet, consume: Boolean, action: () -> Unit): T {
  val entry = BeCustomShortcut(getStringPresentation(shortcut).orEmpty())
  entry.action.advise(lifetime) { action() }
  lifetime.bracketIfAlive({ customShortcuts.add(entry) }, { customShortcuts.remove(entry) })
  return this
}

fun <T : BeControl> T.withDoubleClick(lifetime: Lifetime, action: () -> Unit): T {
  doubleClick.advise(lifetime) { action() }
  return this
}
