/*
 * Drives Lux component adapters through their `LxPanel` models. Client events fired on a model
 * reach the Swing window. Window state such as preferred size, position, cursor and visibility is
 * written back to the model. `show` luxifies a component and gives the model a size and visibility
 * so the window lays out. `mouse` turns a point inside a child into content-pane coordinates
 * before firing it. Later tests cover the back buffer, layout gating, the focus listener's
 * lifetime and which editors become local controls. Most tests call `connect()` first, because
 * binding needs the controller connection.
 */
package com.jetbrains.rdserver.lux

import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.RemoteTransferUIManager
import com.intellij.ui.jcef.JBCefBrowser
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.ide.model.LxMouseEventType.*
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.adapter.LuxDialogAdapter
import com.jetbrains.rdserver.lux.awt.graphics.LuxGraphicsConfiguration
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBeControlBinder
import com.jetbrains.rdserver.lux.services.LuxHostConnection
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Frame
import java.awt.Point
import java.awt.KeyboardFocusManager
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.FocusEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import javax.swing.*
import kotlin.test.*

class LuxComponentAdapterTest : LuxFixture() {
  // Sizing to 200x100 and making the panel visible gives the window a real layout, so later hit
  // tests and pixel reads land on components.
  private fun show(component: Component): Pair<LuxComponentAdapter, LxPanel> {
    val adapter = service.luxifyComponent(lifetime, component)
    return adapter to modelOf(adapter).apply { size.set(LxSize(200, 100)); visible.set(true) }
  }

  private fun LxPanel.mouse(type: LxMouseEventType, c: Component, window: Window) {
    // The point (5, 5) inside `c` is converted to content-pane coordinates. This helper always
    // expresses client mouse events in that frame.
    val p = SwingUtilities.convertPoint(c, 5, 5, (window as RootPaneContainer).contentPane)
    events.fire(LxMouseEvent(type, p.x, p.y))
  }

  @Test
  fun `client input reaches the window`() = edt {
    connect()
    var clicks = 0
    val button = JButton("b").apply { addActionListener { clicks++ } }
    val field = JTextField()
    val (adapter, model) = show(JPanel(BorderLayout()).apply { add(button, BorderLayout.NORTH); add(field, BorderLayout.SOUTH) })
    // A width of 0 is rejected as a whole, so the height stays 100 from `show` instead of becoming
    // 50.
    model.size.set(LxSize(0, 50))
    assertEquals(100, (adapter.window as RootPaneContainer).contentPane.height, "a size <= 0 is ignored")
    // A press, release and click on the button make one action, so `clicks` becomes 1.
    for (type in listOf(Pressed, Released, Clicked)) model.mouse(type, button, adapter.window)
    assertEquals(1, clicks)
    val dragged = ArrayList<Component>()
    button.addMouseMotionListener(object : MouseAdapter() { override fun mouseDragged(e: MouseEvent) { dragged.add(e.component) } })
    model.mouse(Pressed, button, adapter.window)
    // The drag is aimed at the field, yet the listener on the button is the one that sees it.
    model.mouse(Dragged, field, adapter.window)
    assertEquals(listOf<Component>(button), dragged, "a drag goes to the pressed component")
    model.mouse(Released, field, adapter.window)
    // The release over the field disarms the button without firing it, so `clicks` stays 1.
    assertFalse(button.model.isPressed || button.model.isArmed, "the release goes to the pressed component")
    assertEquals(1, clicks)
    val unprocessed = ArrayList<LxKeyEvent>()
    model.unprocessedKeyEvents.advise(lifetime) { unprocessed.add(it) }
    // F9 has no handler in this window, so the key comes back on `unprocessedKeyEvents`.
    model.events.fire(LxKeyEvent(LxKeyEventType.Pressed, KeyEvent.VK_F9, KeyEvent.CHAR_UNDEFINED))
    assertEquals(1, unprocessed.size, "an unconsumed key goes back to the client")
  }

  @Test
  fun `position, graphics configuration and unbound events`() {
    // The menu bar moves the content pane below the dialog's top edge. The position check later is
    // made against the content pane, not the dialog.
    val dialog = JDialog(null as Frame?).apply { jMenuBar = JMenuBar().apply { add(JMenu("File")) } }
    val model = LxPanel(LuxLayoutSource.Frontend)
    val adapter = LuxDialogAdapter(lifetime, model, dialog)
    val lux = LuxGraphicsConfiguration(Rectangle(0, 0, 800, 600), 2.0)
    edt {
      val errors = Logger.errors.size
      // The dialog is not bound yet, so this event only logs one error.
      model.events.fire(LxMouseEvent(Clicked, 1, 1))
      assertEquals(errors + 1, Logger.errors.size, "an event to an unbound window is an error")
      // An unbound adapter refuses any graphics configuration.
      assertFalse(adapter.setGraphicsConfiguration(lux))
      connect()
      adapter.setVisible(true)
      assertTrue(adapter.isBound(), "showing binds")
      model.size.set(LxSize(120, 40))
      model.position.set(LxPoint(100.0, 100.0))
    }
    // Sleeping off the event thread gives the position set above time to reach the window before
    // the check.
    Thread.sleep(300)
    edt {
      assertEquals(Point(100, 100), dialog.contentPane.locationOnScreen)
      // Neither null nor the dialog's own native configuration is accepted.
      assertFalse(adapter.setGraphicsConfiguration(null))
      assertFalse(adapter.setGraphicsConfiguration(dialog.graphicsConfiguration))
      // a Lux configuration only fits a window that never gets a native peer
      val hiddenModel = LxPanel(LuxLayoutSource.Frontend)
      val hidden = LuxDialogAdapter(lifetime, hiddenModel, JDialog(null as Frame?))
      // Binding directly, without `setVisible`, keeps this dialog free of a native peer.
      hidden.bindTo(LuxHostConnection.controllerInstance!!)
      hidden.window.setSize(50, 20)
      // The model's configuration becomes the Lux one with scale 2.0. The back buffer is then 50 ×
      // 2.0 = 100 pixels wide.
      hiddenModel.graphicsConfiguration.set(LxGraphicsConfiguration(0, 0, 800, 600, 2.0))
      assertEquals(lux, hidden.window.graphicsConfiguration)
      assertEquals(100, (hidden.getImageProxy() as BufferedImage).width)
    }
  }

  @Test
  fun `window state goes to the client`() = edt {
    connect()
    val field = JTextField()
    val (adapter, model) = show(JPanel(BorderLayout()).apply { add(field) })
    // A null size sends nothing, so the model's preferred size stays unset.
    adapter.sendSizeToClientIfNeeded(null)
    assertNull(model.preferredSize.valueOrNull, "the client's size is the window's")
    adapter.sendSizeToClientIfNeeded(Dimension(300, 90))
    assertEquals(LxSize(300, 90), model.preferredSize.valueOrNull)
    // After moving the window, the position sent is the content pane's screen location, not the
    // window's.
    adapter.window.setLocation(40, 30)
    adapter.sendPositionToClientIfNeeded()
    val pane = (adapter.window as RootPaneContainer).contentPane.locationOnScreen
    assertEquals(LxPoint(pane.x.toDouble(), pane.y.toDouble()), model.position.valueOrNull)
    // The first `updateCursor` runs before the pointer is over anything. After a move over the
    // text field, the cursor becomes the text cursor.
    adapter.updateCursor()
    model.mouse(Moved, field, adapter.window)
    adapter.updateCursor()
    assertEquals(Cursor.TEXT_CURSOR, model.cursor.valueOrNull?.type)
    adapter.setVisible(false)
    assertEquals(false, model.visible.valueOrNull)
    // This adapter is never shown, so asking it to send its position leaves the model's position
    // unset.
    val hidden = service.luxifyComponent(lifetime, JButton())
    hidden.sendPositionToClientIfNeeded()
    assertNull(modelOf(hidden).position.valueOrNull, "a hidden window sends no position")
  }

  @Test
  fun `a hidden placeholder hides the content pane without breaking the bind`() = edt {
    val parent = JPanel().apply { add(JButton()) }
    // With `trackVisibility`, the window follows the placeholder left in `parent`. That parent is
    // never shown, so the content pane is hidden, but connecting still binds.
    val adapter = service.luxifyComponent(lifetime, parent.getComponent(0), trackVisibility = true)
    adapter.window.pack()
    adapter.window.isVisible = true
    connect()
    assertFalse((adapter.window as RootPaneContainer).contentPane.isVisible)
    assertTrue(adapter.isBound())
  }

  @Test
  fun `rendering into the back buffer`() = edt {
    assertEquals(1, (service.luxifyComponent(lifetime, JButton()).getImageProxy() as BufferedImage).width, "unbound")
    connect()
    val panel = JPanel().apply { background = Color(10, 200, 30) }
    val (adapter, model) = show(panel)
    // Operations are cleared first, so the count after `forceRepaint` only counts this repaint.
    adapter.clearDrawOperations()
    model.forceRepaint.sync(Unit)
    assertTrue(adapter.drawOperationsCollected() > 0)
    // The back buffer covers the whole window, so the panel's (50, 50) is converted into window
    // coordinates before reading the pixel.
    val p = SwingUtilities.convertPoint(panel, 50, 50, adapter.window)
    assertEquals(Color(10, 200, 30).rgb, (adapter.getImageProxy() as BufferedImage).getRGB(p.x, p.y))
    adapter.clearDrawOperations()
    var queued = false
    // Between `notifyLayoutStarts` and `notifyLayoutFinish`, repaint draws nothing. Blocks passed
    // to `runOrQueueAfterLayout` wait until the finish.
    adapter.notifyLayoutStarts()
    adapter.repaint()
    adapter.runOrQueueAfterLayout { queued = true }
    assertEquals(0, adapter.drawOperationsCollected(), "no painting during a layout")
    assertFalse(queued)
    adapter.notifyLayoutFinish()
    assertTrue(queued)
  }

  @Test
  fun `focus request and the focus listener's removal`() = edt {
    val manager = KeyboardFocusManager.getCurrentKeyboardFocusManager()
    // Luxifying adds one property-change listener to the focus manager. Ending the lifetime
    // removes it, so the count goes back to this baseline.
    val listeners = manager.propertyChangeListeners.size
    val field = JTextField()
    val adapter = service.luxifyComponent(lifetime, JPanel().apply { add(field) })
    assertEquals(listeners + 1, manager.propertyChangeListeners.size)
    assertTrue(adapter.requestFocus(field, false, true, 0, FocusEvent.Cause.ACTIVATION))
    lifetime.terminate()
    assertEquals(listeners, manager.propertyChangeListeners.size)
  }

  private fun editor(kind: EditorKind = EditorKind.MAIN_EDITOR) =
    EditorFactory.getInstance().let { it.createEditor(it.createDocument("text"), null, kind) as EditorImpl }

  // Wraps `component` in a panel and luxifies it, with an optional owner. It sets the
  // settings-window flag on the root pane, packs and shows the window, then returns how many local
  // controls the model recorded.
  private fun locals(component: JComponent, owner: Window? = null, settings: Boolean = false): Int {
    val adapter = service.luxifyComponent(lifetime, JPanel().apply { add(component) }, explicitOwner = owner)
    (adapter.window as RootPaneContainer).rootPane.putClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY, settings)
    adapter.window.pack()
    adapter.setVisible(true)
    return modelOf(adapter).localComponents.size
  }

  @Test
  fun `a shown editor is a local control, its painting suppressed while bound`() = edt {
    connect()
    val editor = editor()
    val (adapter, model) = show(editor.component)
    // The shown editor becomes the model's only local component. Its backend painting is
    // suppressed only while the window stays bound.
    assertIs<LxLocalBeControl>(model.localComponents.values.single())
    assertTrue(editor.isPaintingSuppressed)
    adapter.unbind()
    assertFalse(editor.isPaintingSuppressed)
  }

  @Test
  fun `what is bound and what is left`() = edt {
    connect()
    val forbidden = editor().apply { contentComponent.putClientProperty(RemoteTransferUIManager.FORBID_IN_LUX, true) }
    // Each of these gives no local control: a diff editor, a forbidden editor, an editor inside a
    // scroll pane, a settings window, and a window owned by a modal dialog.
    assertEquals(0, locals(editor(EditorKind.DIFF).component))
    assertEquals(0, locals(forbidden.component))
    assertEquals(0, locals(JScrollPane(editor().component)))
    assertEquals(0, locals(editor().component, settings = true))
    assertEquals(0, locals(editor().component, owner = JDialog(null as Frame?, true)))
    val input = editor()
    // A language console counts as one local control, and its input editor's painting is
    // suppressed too.
    assertEquals(1, locals(LanguageConsoleImpl(editor(), input)))
    assertTrue(input.isPaintingSuppressed)
    assertEquals(1, locals(ConsoleViewImpl(editor())))
    assertEquals(1, locals(JBCefBrowser.MyPanel()))
    // Two editors at different depths give two local controls.
    assertEquals(2, locals(JPanel().apply { add(editor().component); add(JPanel().apply { add(editor().component) }) }))
    val errors = Logger.errors.size
    val unbound = LuxDialogAdapter(lifetime, LxPanel(LuxLayoutSource.Frontend), JDialog())
    // With no session on the adapter, the binder returns null and logs one error.
    assertNull(LuxBackendLocalBeControlBinder().bind(lifetime, JPanel(), unbound))
    assertEquals(errors + 1, Logger.errors.size, "no session, no binding")
  }
}
