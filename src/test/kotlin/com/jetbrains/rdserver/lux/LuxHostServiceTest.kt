/*
 * Tests the Lux host service. `luxifyComponent` moves a component into a host window, leaving a
 * placeholder in its old parent. The window is registered under its lux id and is restored when
 * the lifetime ends. A controller's `LuxHostConnection` binds the luxified windows and shows a
 * postponed welcome frame. Ending the connection unbinds them and clears `controllerInstance`.
 * Guest connections, ignored windows, window refs, the main and modal windows, and look-and-feel
 * refreshes are checked too. The refreshes run under the controller's client id, and `timestamps`
 * being set skips them.
 */
package com.jetbrains.rdserver.lux

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.ui.LafManagerListener
import com.intellij.ide.ui.UISettingsListener
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.impl.view.FontLayoutService
import com.intellij.openapi.wm.impl.IdeFrameImpl
import com.intellij.openapi.wm.impl.welcomeScreen.WelcomeFrame
import com.jetbrains.ide.model.uiautomation.BeLuxComponent
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.lux.adapter.LuxDialogAdapter
import com.jetbrains.rdserver.lux.adapter.LuxFrameAdapter
import com.jetbrains.rdserver.lux.awt.LuxHostPanelDialog
import com.jetbrains.rdserver.lux.awt.LuxHostPanelWindow
import com.jetbrains.rdserver.lux.services.LuxFontLayoutService
import com.jetbrains.rdserver.lux.services.LuxHostConnection
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.lux.util.createDirectTransferComponent
import java.awt.Frame
import javax.swing.*
import kotlin.test.*

class LuxHostServiceTest : LuxFixture() {
  // Reports whether any welcome frame exists and is visible.
  private fun welcomeShown() = Frame.getFrames().any { it is WelcomeFrame && it.isVisible }

  @Test
  fun `luxify moves the component to a host dialog and restores it`() = edt {
    val parent = JPanel()
    val button = JButton()
    parent.add(button)
    // The default host is a dialog. The button is moved into it, a different component takes its
    // slot in `parent`, and with no connection the adapter stays unbound.
    val adapter = service.luxifyComponent(lifetime, button)
    assertIs<LuxHostPanelDialog>(adapter.window)
    assertTrue(SwingUtilities.isDescendingFrom(button, adapter.window))
    assertTrue(parent.getComponent(0) !== button)
    assertFalse(adapter.isBound())
    // Ending the lifetime puts the button back, disposes the host window and removes the adapter
    // from the registry.
    lifetime.terminate()
    assertSame(button, parent.components.single())
    assertFalse(adapter.window.isDisplayable)
    assertNull(service.getAdapter(adapter.luxId))
  }

  @Test
  fun `luxify branches`() = edt {
    val free = JButton()
    // `useDialogHost = false` puts the component in a window host instead of a dialog host.
    val window = service.luxifyComponent(lifetime, free, useDialogHost = false)
    assertIs<LuxHostPanelWindow>(window.window)
    val owner = JFrame()
    assertSame(owner, service.luxifyComponent(lifetime, JButton(), explicitOwner = owner).window.owner)
    val errors = Logger.errors.size
    // A component inside an already luxified window is refused with one logged error.
    service.luxifyComponent(lifetime, JPanel().also { window.window.let { w -> (w as RootPaneContainer).contentPane.add(it) } })
    assertEquals(errors + 1, Logger.errors.size, "a luxified component's child can't be luxified")
    // A lifetime that has already ended is refused with a second logged error.
    service.luxifyComponent(LifetimeDefinition().apply { terminate() }, JButton())
    assertEquals(errors + 2, Logger.errors.size, "a dead lifetime is an error")
    lifetime.terminate()
    // A component that had no parent is simply removed from the host window when the lifetime
    // ends.
    assertNull(free.parent, "a free component leaves the host window")
  }

  @Test
  fun `luxify hangs a free component on the showing modal dialog`() {
    val modal = JDialog(null as Frame?, true)
    // The modal dialog is shown from a queued event. Its nested event loop then runs the `edt`
    // block below while the dialog is showing, and `finally` disposes it so the loop ends.
    SwingUtilities.invokeLater { modal.isVisible = true }
    edt {
      try {
        assertSame(modal, service.luxifyComponent(lifetime, JButton()).window.owner)
      } finally {
        modal.dispose()
      }
    }
  }

  @Test
  fun `direct transfer component names the delegate's adapter`() = edt {
    val delegate = JPanel()
    // The returned control is a `BeLuxComponent`. Its lux id names the adapter whose window holds
    // the delegate.
    val control = createDirectTransferComponent(lifetime, host.session, delegate, JPanel())
    val window = service.getAdapter(assertIs<BeLuxComponent>(control).luxId)!!.window
    assertTrue(SwingUtilities.isDescendingFrom(delegate, window))
  }

  @Test
  fun `the controller's connection binds and shows the postponed welcome frame`() = edt {
    val adapter = service.luxifyComponent(lifetime, JButton())
    service.postponeWelcomeFrameShowing()
    // Existing welcome frames are disposed first, so `welcomeShown` can only be true if the
    // connection shows one.
    Frame.getFrames().filterIsInstance<WelcomeFrame>().forEach { it.dispose() }
    val connection = connect()
    assertSame(connection, LuxHostConnection.controllerInstance)
    assertSame(host.session, adapter.session)
    assertTrue(welcomeShown())
  }

  @Test
  fun `a guest's connection is refused, ignored windows stay unbound and a binding ends with its connection`() = edt {
    val guest = LifetimeDefinition(lifetime)
    val errors = Logger.errors.size
    // A non-controller session's connection logs one error and does not become
    // `controllerInstance`.
    LuxHostConnection(guest, ClientAppSession(ClientId("guest"), isController = false))
    assertEquals(errors + 1, Logger.errors.size)
    assertNull(LuxHostConnection.controllerInstance)
    // An adapter over an IDE frame, and a window passed to `doNotLuxifyWindow`, both stay unbound
    // when the controller connects.
    val ideFrame = LuxFrameAdapter(lifetime, LxPanel(LuxLayoutSource.Frontend), IdeFrameImpl())
    val ignored = service.luxifyComponent(lifetime, JButton())
    service.doNotLuxifyWindow(ignored.window)
    val adapter = service.luxifyComponent(lifetime, JButton())
    val connection = LifetimeDefinition(lifetime)
    LuxHostConnection(connection, host.session)
    assertFalse(ideFrame.isBound())
    assertFalse(ignored.isBound())
    assertTrue(adapter.isBound())
    adapter.bindTo(LuxHostConnection.controllerInstance!!)
    assertTrue(adapter.isBound(), "a second bind keeps the first")
    // Ending the connection unbinds the adapter and clears `controllerInstance`.
    connection.terminate()
    assertFalse(adapter.isBound())
    assertNull(LuxHostConnection.controllerInstance)
    // After an explicit unbind, a new controller connection binds the adapter again.
    adapter.unbind()
    connect()
    assertTrue(adapter.isBound(), "a new controller binds again")
  }

  @Test
  fun `with timestamps a guest is accepted and the refresh is skipped`() = edt {
    // `timestamps` is static state, so `finally` resets it to null for the other tests.
    LuxHostService.timestamps = arrayOfNulls(2)
    try {
      val adapter = service.luxifyComponent(lifetime, JButton())
      val errors = Logger.errors.size
      LuxHostConnection(lifetime, ClientAppSession(ClientId("guest"), isController = false))
      assertEquals(errors, Logger.errors.size, "a guest is accepted")
      assertFalse(adapter.isBound(), "but binds nothing")
      connect()
      var updated = 0
      (adapter.window as RootPaneContainer).contentPane.add(object : JPanel() { override fun updateUI() { updated++ } })
      // Adding the panel may already call `updateUI`, so the counter is reset before the
      // look-and-feel event.
      updated = 0
      host.application.messageBus.syncPublisher(LafManagerListener.TOPIC).lookAndFeelChanged()
      // With `timestamps` set, the look-and-feel change refreshes nothing.
      assertEquals(0, updated)
    } finally {
      LuxHostService.timestamps = null
    }
  }

  @Test
  fun `registry and window refs`() = edt {
    val adapter = service.luxifyComponent(lifetime, JButton())
    assertSame(adapter, service.getAdapter(adapter.luxId))
    assertSame(adapter, service.getAdapterByWindow(adapter.window))
    // A registered lux window maps to `LxLuxWindowRef`, and null maps to null. An IDE frame with
    // no adapter maps to `LxIdeFrameRef`, and other windows map to `LxNonLuxWindowRef`.
    assertEquals(LxLuxWindowRef(adapter.luxId), service.wrapWindowToLxRef(adapter.window))
    assertNull(service.wrapWindowToLxRef(null))
    val ideFrame = IdeFrameImpl()
    assertIs<LxIdeFrameRef>(service.wrapWindowToLxRef(ideFrame))
    val frame = LuxFrameAdapter(lifetime, LxPanel(LuxLayoutSource.Frontend), JFrame())
    assertEquals(LxLuxWindowRef(frame.luxId), service.wrapWindowToLxRef(frame.window))
    assertIs<LxNonLuxWindowRef>(service.wrapWindowToLxRef(JFrame()))
    assertIs<LxNonLuxWindowRef>(service.wrapWindowToLxRef(JDialog()))
    // An adapter over an IDE frame becomes `mainWindow`. An adapter over a modal dialog becomes
    // `currentModalWindow`.
    val main = LuxFrameAdapter(lifetime, LxPanel(LuxLayoutSource.Frontend), ideFrame)
    assertSame(main, service.mainWindow)
    assertNull(service.currentModalWindow)
    val modal = LuxDialogAdapter(lifetime, LxPanel(LuxLayoutSource.Frontend), JDialog(null as Frame?, true))
    assertSame(modal, service.currentModalWindow)
  }

  @Test
  fun `look-and-feel and UI settings refresh the lux windows under the controller's id`() = edt {
    val ids = ArrayList<ClientId?>()
    // Records the client id that is current at each `updateUI` call.
    val panel = object : JPanel() { override fun updateUI() { ids.add(ClientId.currentOrNull); super.updateUI() } }
    service.luxifyComponent(lifetime, panel)
    // Luxifying may already call `updateUI`, so those entries are dropped.
    ids.clear()
    host.application.messageBus.syncPublisher(LafManagerListener.TOPIC).lookAndFeelChanged()
    assertEquals(emptyList<ClientId?>(), ids, "no controller, no refresh")
    connect()
    host.application.messageBus.syncPublisher(LafManagerListener.TOPIC).lookAndFeelChanged()
    host.application.messageBus.syncPublisher(UISettingsListener.TOPIC).uiSettingsChanged()
    // Each of the two events refreshes once, both under the controller session's id.
    assertEquals(listOf<ClientId?>(host.session.clientId, host.session.clientId), ids)
  }

  @Test
  fun `the font layout service is replaced`() {
    assertIs<LuxFontLayoutService>(FontLayoutService.getInstance())
  }
}
