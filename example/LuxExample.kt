/*
 * Plays both sides of a lux session on the Swing event thread. The host moves a live panel into a
 * lux window, and the client is played by firing events into, and setting properties on, the
 * panel's LxPanel model. runLuxExample luxifies the panel, attaches a controller connection and
 * refuses a guest, then drives size, position, mouse and key input. It forces a repaint and
 * resizes and moves the window from the host side. It then shows a dialog, a luxified editor and a
 * direct-transfer component, and ends the connection and the lux lifetime to show teardown. Two
 * lifetimes nested in the host's decide what ends when: connectionLifetime for the connection and
 * luxLifetime for the adapters.
 */
package example

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.ui.LafManagerListener
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.impl.view.FontLayoutService
import com.intellij.openapi.wm.impl.IdeFrameImpl
import com.intellij.openapi.wm.impl.welcomeScreen.WelcomeFrame
import com.jetbrains.ide.model.uiautomation.BeLuxComponent
import com.jetbrains.rd.ide.model.LuxLayoutSource
import com.jetbrains.rd.ide.model.LxKeyEvent
import com.jetbrains.rd.ide.model.LxKeyEventType
import com.jetbrains.rd.ide.model.LxLocalBeControl
import com.jetbrains.rd.ide.model.LxMouseEvent
import com.jetbrains.rd.ide.model.LxMouseEventType
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.ide.model.LxPoint
import com.jetbrains.rd.ide.model.LxSize
import com.jetbrains.rd.ide.model.luxModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.actions.ActionTimestamp
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.adapter.LuxDialogAdapter
import com.jetbrains.rdserver.lux.adapter.LuxFrameAdapter
import com.jetbrains.rdserver.lux.services.LuxHostConnection
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.lux.util.createDirectTransferComponent
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Frame
import java.awt.Toolkit
import java.awt.event.FocusEvent
import java.awt.event.KeyEvent
import java.awt.image.BufferedImage
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingUtilities

/**
 * invokeAndWait blocks until the block has run on the event thread, so each block's output is
 * printed before the next block starts. An exception thrown inside comes back wrapped in
 * InvocationTargetException.
 */
private fun edt(block: () -> Unit) = SwingUtilities.invokeAndWait(block)

/** The client's side: a click at the middle of [component], in the content pane's coordinates. */
private fun click(model: LxPanel, adapter: LuxComponentAdapter, component: Component) {
  // This cast holds only while the luxified window is a JDialog.
  val pane = (adapter.window as JDialog).contentPane
  // Takes the middle of the component, for example (40, 15) for an 80x30 button, and converts it
  // to content pane coordinates, since the client's events are read in those coordinates.
  val p = SwingUtilities.convertPoint(component, component.width / 2, component.height / 2, pane)
  // Fires pressed, released and clicked in the order of a real click; the button's listener counts
  // the action.
  for (type in listOf(LxMouseEventType.Pressed, LxMouseEventType.Released, LxMouseEventType.Clicked)) {
    model.events.fire(LxMouseEvent(type, p.x, p.y))
  }
}

fun runLuxExample(host: ExampleHost) {
  section("Lux")
  val service = LuxHostService.getInstance()
  println("font layout service at the start: ${FontLayoutService.getInstance().javaClass.simpleName}")
  println("ActionTimestamp.getFlags()=${ActionTimestamp.getFlags()} -> timestamps=${LuxHostService.timestamps}")

  // Child of the host's lifetime, so closing the host also ends every adapter made under it.
  val luxLifetime = LifetimeDefinition(host.lifetime)
  val parent = JPanel()
  val clicks = IntArray(1)
  // The ampersand marks a mnemonic; the print below shows what luxifying left in button.mnemonic.
  val button = JButton("&Run").apply { addActionListener { clicks[0]++ } }
  val textField = JTextField(12)
  val panel = JPanel(BorderLayout()).apply {
    // A distinctive background lets the repaint check identify the panel's pixel in the back
    // buffer.
    background = Color(10, 200, 30)
    add(button, BorderLayout.NORTH)
    add(textField, BorderLayout.SOUTH)
  }
  // The panel gets a parent first, so luxifying has something to put a placeholder into and the
  // teardown can check that the panel returns to it.
  parent.add(panel)
  lateinit var adapter: LuxComponentAdapter
  edt {
    // Postponed before the controller attaches; the next block prints whether the welcome frame is
    // visible before and after the attach.
    service.postponeWelcomeFrameShowing()
    adapter = service.luxifyComponent(luxLifetime, panel)
    println("luxify a panel (JButton '&Run', JTextField): host window ${adapter.window.javaClass.simpleName}, " +
            "panel in it ${SwingUtilities.isDescendingFrom(panel, adapter.window)}, old parent holds a placeholder " +
            "${parent.components.single() !== panel}, mnemonic '${button.mnemonic.toChar()}', bound ${adapter.isBound()}")
  }

  lateinit var model: LxPanel
  val connectionLifetime = LifetimeDefinition(host.lifetime)
  edt {
    println("welcome frame shown before the controller: ${Frame.getFrames().any { it is WelcomeFrame && it.isVisible }}")
    // Constructed only for its effect of attaching the controller session. The next line's !!
    // requires the adapter's panel to be present in the client model after this call.
    LuxHostConnection(connectionLifetime, host.session)
    model = host.protocol.luxModel.panels[adapter.luxId]!!
    println("controller connection attached: adapter bound ${adapter.isBound()} with ${adapter.session}, " +
            "client panels ${host.protocol.luxModel.panels.keys}")
    println("welcome frame shown at the attach: ${Frame.getFrames().any { it is WelcomeFrame && it.isVisible }}")
    // Counted before the guest's attempt, so a larger count afterwards shows that the refusal
    // logged an error.
    val errors = Logger.errors.size
    LuxHostConnection(host.lifetime, ClientAppSession(ClientId("guest"), isController = false))
    println("a guest's connection: refused with an error ${Logger.errors.size > errors}, " +
            "controller still ${LuxHostConnection.controllerInstance?.session}")

    val frame = JFrame()
    val ideFrame = IdeFrameImpl()
    // Wraps an IDE frame, so mainWindow can be compared with this adapter.
    val main = LuxFrameAdapter(luxLifetime, LxPanel(LuxLayoutSource.Frontend), ideFrame)
    println("registry: getAdapter(${adapter.luxId}) same ${service.getAdapter(adapter.luxId) === adapter}, by window " +
            "${service.getAdapterByWindow(adapter.window) === adapter}; refs: lux window ${service.wrapWindowToLxRef(adapter.window)}, " +
            "frame ${service.wrapWindowToLxRef(frame)?.javaClass?.simpleName}, IDE frame " +
            "${service.wrapWindowToLxRef(ideFrame)?.javaClass?.simpleName}; mainWindow is the IDE frame's ${service.mainWindow === main}, " +
            "currentModalWindow ${service.currentModalWindow}")

    // These three sets play the client; the print after them reads the window that the host
    // derived from them.
    model.size.set(LxSize(220, 110))
    model.visible.set(true)
    model.position.set(LxPoint(100.0, 100.0))
    println("client sets size 220x110, visible, position (100,100): window visible ${adapter.window.isVisible}, " +
            "content size ${(adapter.window as JDialog).contentPane.size}, content on screen at " +
            "${(adapter.window as JDialog).contentPane.locationOnScreen}")
  }
  // A separate block, so events queued by the previous block run before this one.
  edt {
    adapter.updateCursor()
    // The cursor value is printed before any mouse event so it can be compared with the value
    // after the mouse moves.
    println("cursor before any mouse event: ${model.cursor.valueOrNull}")
    click(model, adapter, button)
    println("client clicks the button: actions fired ${clicks[0]}")
    click(model, adapter, textField)
    // The first focus request gives a mouse-event cause; the next block requests focus again with
    // an activation cause and prints that result.
    adapter.requestFocus(textField, false, true, 0, FocusEvent.Cause.MOUSE_EVENT)
  }
  edt {
    println("requestFocus(text field) = ${adapter.requestFocus(textField, false, true, 0, FocusEvent.Cause.ACTIVATION)}")
    val unprocessed = ArrayList<LxKeyEvent>()
    // Collects the key events the panel hands back to the client unhandled.
    model.unprocessedKeyEvents.advise(luxLifetime) { unprocessed.add(it) }
    // Each typed character carries key code 0, while F9 is a pressed key with no character. The
    // print compares what reached the text field with what came back.
    for (c in "hi") model.events.fire(LxKeyEvent(LxKeyEventType.Typed, 0, c))
    model.events.fire(LxKeyEvent(LxKeyEventType.Pressed, KeyEvent.VK_F9, KeyEvent.CHAR_UNDEFINED))
    println("client types 'hi' and presses F9: text field '${textField.text}', key codes back to the client ${unprocessed.map { it.keyCode }}")

    // Cleared first, so the count below covers only the forced repaint.
    adapter.clearDrawOperations()
    model.forceRepaint.sync(Unit)
    val image = adapter.getImageProxy() as BufferedImage
    // Samples 4 px into the panel at half its height, in window coordinates, where the back buffer
    // should show the panel's background unless a child covers that spot.
    val p = SwingUtilities.convertPoint(panel, 4, panel.height / 2, adapter.window)
    println("forced repaint: ${adapter.drawOperationsCollected()} draw operations into a ${image.width}x${image.height} " +
            "back buffer; pixel in the panel ${Color(image.getRGB(p.x, p.y))}")
    // Clearing again shows the collected count returning to its reset state.
    adapter.clearDrawOperations()
    println("after clear: ${adapter.drawOperationsCollected()} operations")

    val p2 = SwingUtilities.convertPoint(textField, 3, 3, (adapter.window as JDialog).contentPane)
    // Moves the mouse 3 px inside the text field, so the updateCursor call that follows reads the
    // cursor of that spot.
    model.events.fire(LxMouseEvent(LxMouseEventType.Moved, p2.x, p2.y))
    adapter.updateCursor()
    // The first send reports the current size. The host then resizes to 260x130, validates the
    // layout, sends again, moves the window 30 px right and sends the position.
    adapter.sendSizeToClientIfNeeded(null)
    println("client's size is the window's: preferredSize ${model.preferredSize.valueOrNull}")
    adapter.window.setSize(260, 130)
    adapter.window.validate()
    adapter.sendSizeToClientIfNeeded(null)
    adapter.window.setLocation(adapter.window.x + 30, adapter.window.y)
    adapter.sendPositionToClientIfNeeded()
    println("host resizes to 260x130 and moves 30 px right: preferredSize ${model.preferredSize.valueOrNull}, position ${model.position.valueOrNull}, " +
            "cursor ${model.cursor.valueOrNull}")
  }

  val dialogs = ArrayList<JDialog>()
  edt {
    // A null owner makes a standalone dialog, and the menu bar puts space above its content pane,
    // which the later print of pane and window locations exposes.
    val dialog = JDialog(null as Frame?, "menu").apply { jMenuBar = JMenuBar().apply { add(JMenu("File")) } }
    val dialogModel = LxPanel(LuxLayoutSource.Frontend)
    val dialogAdapter = LuxDialogAdapter(luxLifetime, dialogModel, dialog)
    dialogAdapter.setVisible(true)
    dialogModel.size.set(LxSize(160, 60))
    dialogModel.position.set(LxPoint(100.0, 100.0))
    // Flushes pending drawing to the display before the sleep that follows.
    Toolkit.getDefaultToolkit().sync()
    dialogs.add(dialog)
    println("a dialog with a menu bar: bound ${dialogAdapter.isBound()}, client position (100,100)")
  }
  // Sleeps outside the event thread, so the window system can place the dialog before its location
  // is read.
  Thread.sleep(300)
  edt {
    val dialog = dialogs.single()
    println("-> content pane at ${dialog.contentPane.locationOnScreen}, window at ${dialog.location}")

    val editor = EditorFactory.getInstance().createEditor(EditorFactory.getInstance().createDocument("text")) as EditorImpl
    val editorLifetime = LifetimeDefinition(luxLifetime)
    val editorAdapter = service.luxifyComponent(editorLifetime, JPanel(BorderLayout()).apply { add(editor.component) })
    editorAdapter.setVisible(true)
    val editorModel = host.protocol.luxModel.panels[editorAdapter.luxId]!!
    // singleOrNull yields null when the model has no local component or more than one, and the
    // print then shows null.
    val local = editorModel.localComponents.values.singleOrNull()
    println("luxified editor shown: local component ${local?.javaClass?.simpleName} of " +
            "${(local as? LxLocalBeControl)?.control?.javaClass?.simpleName}, painting suppressed ${editor.isPaintingSuppressed}")
    // Ends only the editor's own lifetime; luxLifetime and the other adapters stay alive.
    editorLifetime.terminate()
    println("its lifetime ended: painting suppressed ${editor.isPaintingSuppressed}")

    val delegate = JPanel()
    // parent is passed as the data context; the print checks that the delegate sits inside the
    // window of the adapter found by the returned luxId.
    val control = createDirectTransferComponent(luxLifetime, host.session, delegate, dataContext = parent)
    val luxId = (control as BeLuxComponent).luxId
    println("createDirectTransferComponent: ${control.javaClass.simpleName}(luxId=$luxId), the delegate's host " +
            "${service.getAdapter(luxId)?.window?.let { SwingUtilities.isDescendingFrom(delegate, it) }}")

    var updates = 0
    // Counts the UI property changes of the text field, which still lives in the lux window.
    textField.addPropertyChangeListener("UI") { updates++ }
    // Publishes a look-and-feel change on the application bus; the count shows whether the lux
    // window's components were updated.
    host.application.messageBus.syncPublisher(LafManagerListener.TOPIC).lookAndFeelChanged()
    println("look-and-feel change: UI of the lux window's text field updated $updates time(s)")
  }

  edt {
    // The connection ends before luxLifetime, so the first print shows the adapter still
    // registered but unbound.
    connectionLifetime.terminate()
    println("the connection ended: adapter bound ${adapter.isBound()}, controller ${LuxHostConnection.controllerInstance}, " +
            "client panels ${host.protocol.luxModel.panels.keys}")
    // The window is read before the lifetime ends, so the print can check afterwards whether it
    // was disposed.
    val window = adapter.window
    luxLifetime.terminate()
    println("lifetime ended: panel back in its parent ${panel.parent === parent}, placeholder gone " +
            "${parent.componentCount == 1}, host window disposed ${!window.isDisplayable}, " +
            "adapter unregistered ${service.getAdapter(adapter.luxId) == null}")
  }
}
