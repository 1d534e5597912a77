/*
 * Puts a luxified component in a modeless dialog owned by `owner` and gives the dialog a panel
 * adapter built over an `LxPanel` for the layout source.
 */
package com.jetbrains.rdserver.lux.awt

import com.jetbrains.rd.ide.model.LuxLayoutSource
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxPanelAdapter
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Window
import javax.swing.JDialog

/** A modeless dialog holding a luxified [component], which the client draws. */
class LuxHostPanelDialog(
  lifetime: Lifetime,
  owner: Window,
  component: Component,
  embedded: Container?,
  layoutSource: LuxLayoutSource
) : JDialog(owner), LuxWindowWithAdapter {
  init {
    // The component fills the center of the content pane, so it takes the dialog's whole client
    // area.
    contentPane.add(component, BorderLayout.CENTER)
  }

  /**
   * This initializer runs after the `init` block above, so the component is already in the dialog
   * when the adapter is built.
   */
  override val adapter = LuxPanelAdapter(lifetime, LxPanel(layoutSource), this)
}
