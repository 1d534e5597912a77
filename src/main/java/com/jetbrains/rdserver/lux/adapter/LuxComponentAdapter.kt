/*
 * Mirrors an AWT window onto a client-side panel model so it can be shown and driven remotely. The
 * init block subscribes to the model's position, size, events, visibility, graphics configuration
 * and repaint requests and applies them to the window, while the send and setVisible methods push
 * local state back into the model. Drawing goes through a graphics adapter that exists only
 * between bindTo and the end of the binding lifetime. A shared reenterLock flag keeps a change
 * applied in one direction from being echoed back, and layout notifications hold back repaints and
 * queued actions until notifyLayoutFinish. Log text is assembled from strings produced by the
 * companion's decode.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.adapter

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.platform.impl.toolkit.IdeGraphicsEnvironment
import com.intellij.platform.impl.toolkit.IdeKeyboardFocusManagerPeer
import com.intellij.platform.impl.toolkit.IdeMouseInfoPeer
import com.intellij.util.ui.ImageUtil
import com.jetbrains.rd.ide.model.LxEvent
import com.jetbrains.rd.ide.model.LxKeyEvent
import com.jetbrains.rd.ide.model.LxLocalComponent
import com.jetbrains.rd.ide.model.LxLocalComponentId
import com.jetbrains.rd.ide.model.LxMouseEvent
import com.jetbrains.rd.ide.model.LxMouseEventType
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.platform.codeWithMe.lux.toLx
import com.jetbrains.rd.ui.bindable.views.listControl.utils.pathToRoot
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rdserver.lux.awt.graphics.LuxGraphicsConfiguration
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBindingManager
import com.jetbrains.rdserver.lux.services.LuxHostConnection
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.lux.util.fromModel
import com.jetbrains.rdserver.unattendedHost.UnattendedHostEventHelper

import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GraphicsConfiguration
import java.awt.Image
import java.awt.KeyboardFocusManager
import java.awt.Window
import java.awt.event.ComponentEvent
import java.awt.event.FocusEvent
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.awt.image.ColorModel
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import java.util.function.Consumer

import javax.swing.RootPaneContainer
import javax.swing.SwingUtilities

import kotlin.reflect.KMutableProperty0

import sun.awt.AWTAccessor

/**
 * Mirrors a client located graphics.
 * Translates changes to backend graphics API
 * And translates backend stuff to client via RD in terms of graphics or events
 */
@Suppress("UnauthorizedInternalSignatureUsage", "UnstableApiUsage")
abstract class LuxComponentAdapter protected constructor(
  outerLifetime: Lifetime,
  protected val model: LxPanel,
  val window: Window
) {
  //region Internals
  protected val logger: Logger = logger<LuxComponentAdapter>()
  /**
   * Second logger whose category is a decoded prefix plus the class name; when its trace level is
   * on, callers log a fresh Throwable to record the current call stack.
   */
  protected val paranoidLogger: Logger =
    Logger.getInstance(decode(-825048031, 825050378, 26535133005761L.toInt()) + LuxComponentAdapter::class.java.name)

  /**
   * Set between notifyLayoutStarts and notifyLayoutFinish; while true, repaint() does nothing and
   * runOrQueueAfterLayout defers its work into afterLayoutActions.
   */
  private var isInLayout = false
  private val afterLayoutActions = ArrayList<() -> Unit>()
  fun notifyLayoutStarts() {
    isInLayout = true
  }

  /**
   * The flag is cleared before the queued actions run, so an action that calls
   * runOrQueueAfterLayout or repaint runs at once instead of adding to the list being iterated.
   */
  fun notifyLayoutFinish() {
    isInLayout = false
    for (function in afterLayoutActions) {
      function()
    }
    afterLayoutActions.clear()
    // A hidden window gets no repaint, but the queued actions above still run.
    if (!window.isVisible) {
      return
    }
    window.repaint()
  }

  fun runOrQueueAfterLayout(runnable: () -> Unit) {
    if (isInLayout) afterLayoutActions.add(runnable)
    else runnable()
  }

  /**
   * Shared by every withReentranceGuard call: while one guarded block runs, any other guarded
   * block (model-to-window or window-to-model) is skipped, which stops a model update from being
   * applied and then sent straight back.
   */
  private var reenterLock: Boolean = false

  /**
   * Ends with the outer lifetime or by dispose(); its termination also ends every model
   * subscription made in init.
   */
  val lifetime = outerLifetime.createNested()
  /**
   * Binding lifetime
   */
  private var bindingLifetime: LifetimeDefinition? = null

  //region Forwarding
  val disposable = lifetime.createNestedDisposable()
  /**
   * Non-null only while a binding is alive; isBound, session and all drawing calls depend on it.
   */
  private var graphicsAdapter: LuxGraphicsAdapter? = null

  /**
   * Falls back to the window itself when it has no root pane, so size checks and point conversion
   * still have a target.
   */
  protected val contentPane: Container
    get() = (window as? RootPaneContainer)?.contentPane ?: window

  //endregion

  //region Communication
  val luxId: Int = LuxHostService.getInstance().register(lifetime, this)

  fun isBound(): Boolean = graphicsAdapter != null
  /**
   * Null while unbound, which makes receiveEvent drop incoming events.
   */
  val session: ClientAppSession?
    get() = graphicsAdapter?.connection?.session
  //endregion

  //region Model propagation
  init {
    logger.trace { decode(-825048029, -825042969, 26535133005761L.toInt()) + this }
    if (paranoidLogger.isTraceEnabled) paranoidLogger.trace(Throwable())

    // dispose() also restores focus, so ending the outer lifetime has the same effect as calling
    // dispose directly.
    lifetime.onTermination {
      dispose()
    }

    model.let {
      it.position.advise(lifetime) { new ->
        if (logger.isTraceEnabled) {
          logger.trace(decode(2053817007, -2053814011, 106302681727335L.toInt()) + new +
                       decode(2053816979, 2053806826, 106302681727335L.toInt()) + model.location)
        }
        // Client coordinates arrive as fractional values and are truncated toward zero, e.g. 10.7
        // becomes 10.
        receivePosition(new.getX().toInt(), new.getY().toInt())
      }
      it.size.advise(lifetime) { new ->
        if (logger.isTraceEnabled) {
          logger.trace(decode(379863490, 379871458, 36601331433992L.toInt()) + new +
                       decode(379863548, 379853189, 36601331433992L.toInt()) + model.location)
        }
        receiveSize(new.width, new.height)
      }
      it.events.advise(lifetime) { new ->
        if (logger.isTraceEnabled) {
          logger.trace(decode(-455170205, -455160304, 26775281280168L.toInt()) + new +
                       decode(-455170212, -455147739, 26775281280168L.toInt()) + model.location)
        }
        receiveEvent(new)
      }
      it.visible.advise(lifetime) { new ->
        if (logger.isTraceEnabled) {
          logger.trace(decode(-928497768, -928497422, 63240026963020L.toInt()) + new +
                       decode(-928497736, -928487487, 63240026963020L.toInt()) + model.location)
        }
        receiveVisibilityChange(new)
      }
      // setGraphicsConfiguration ignores values that arrive before binding; bindTo picks a
      // configuration itself once the adapter exists.
      it.graphicsConfiguration.advise(lifetime) { new ->
        setGraphicsConfiguration(fromModel(new))
      }
      // Lets the client ask for a full redraw; repaint() still does nothing while unbound or
      // during layout.
      it.forceRepaint.set { _ ->
        if (logger.isTraceEnabled) {
          logger.trace(decode(-1137009624, -1137012555, 45626574577662L.toInt()))
        }
        repaint()
      }
    }

    trackInputLocation()
  }

  /**
   * The most recent AWT press built from a client event; it is passed only when converting drag
   * events, so a drag can refer to the press that began it.
   */
  private var lastMousePressedEvent: MouseEvent? = null

  /**
   * Returns whether an LxKeyEvent should also be reported back to the client as unprocessed; the
   * base version runs the action and returns false, so receiveEvent never fires
   * unprocessedKeyEvents unless an override returns true.
   */
  protected open fun runWithKeyEventCatching(action: () -> Unit): Boolean {
    // run without special key event processed default behaviour
    action()
    return false
  }
  //endregion

  //region Events routing
  private fun receiveVisibilityChange(v: Boolean) {
    this::reenterLock.withReentranceGuard {
      window.isVisible = v
      if (v && isBound()) window.repaint()
    }
  }

  private fun receiveEvent(event: LxEvent) {
    // Because requireNotNull is inline, the return in the message lambda leaves receiveEvent, so
    // an event that arrives while unbound is logged and dropped without throwing.
    val session = requireNotNull(session) {
      logger.error(decode(-2046565113, -2046581448, 118148006962923L.toInt()) + event +
                   decode(-2046565114, 2046564739, 118148006962923L.toInt()) + this)
      return
    }
    val processEvent = runWithKeyEventCatching {
      val isDrag = event is LxMouseEvent && event.type == LxMouseEventType.Dragged
      // Create awt event
      val awtEvent = ClientId.withClientId(session.clientId) {
        UnattendedHostEventHelper.convertAndDispatchLxEvent(session, event, window, takeIf { isDrag }?.lastMousePressedEvent)
      }
      if (awtEvent?.id == MouseEvent.MOUSE_PRESSED) {
        lastMousePressedEvent = awtEvent as MouseEvent
      }
    }
    if (!processEvent) return
    if (event is LxKeyEvent) model.unprocessedKeyEvents.fire(event)
  }

  /**
   * The point is converted from window space into content-pane space; e.g. with the content pane
   * at (8, 30) inside the window, a client point (100, 100) becomes (92, 70), which is then used
   * as the window location.
   */
  private fun receivePosition(x: Int, y: Int) {
    val pointLocation = SwingUtilities.convertPoint(window, x, y, contentPane)
    if (window.isShowing && window.location == pointLocation) {
      return
    }
    this::reenterLock.withReentranceGuard {
      window.location = pointLocation
      // A hidden window is only relocated; a showing one also gets a COMPONENT_MOVED event through
      // the IDE queue so move listeners run, then a repaint.
      if (!window.isShowing) {
        return
      }
      IdeEventQueue.getInstance().dispatchEvent(ComponentEvent(window, ComponentEvent.COMPONENT_MOVED))
      window.repaint()
    }
  }

  protected open fun receiveSize(width: Int, height: Int) {
    // Zero or negative sizes, e.g. before the client has measured its panel, are ignored.
    if (width <= 0 || height <= 0) {
      return
    }
    val size = Dimension(width, height)
    if (contentPane.size == size) {
      return
    }
    this::reenterLock.withReentranceGuard {
      // Both preferred sizes are set before pack(), since pack sizes the window from the preferred
      // sizes.
      contentPane.preferredSize = size
      window.preferredSize = size
      contentPane.revalidate()
      window.pack()
      if (window.isVisible)
        window.repaint()
    }
  }

  /**
   * Send location to client
   * Loop-free
   */
  fun sendPositionToClientIfNeeded() {
    this::reenterLock.withReentranceGuard {
      // getLocationOnScreen throws for a component that is not showing, so nothing is sent until
      // the content pane is on screen.
      if (!contentPane.isShowing) return
      val pointLocation = contentPane.locationOnScreen.toLx()
      logger.trace {
        decode(-999798408, 999806109, 78753520142999L.toInt()) + model.position.valueOrNull +
        decode(-999798401, -999790486, 78753520142999L.toInt()) + pointLocation +
        decode(-999798402, -999809781, 78753520142999L.toInt()) + model.location
      }
      if (paranoidLogger.isTraceEnabled) paranoidLogger.trace(Throwable())
      model.position.set(pointLocation)
    }
  }

  /**
   * Send size to client if something changed
   * Loop-free
   */
  open fun sendSizeToClientIfNeeded(initialSize: Dimension?) {
    this::reenterLock.withReentranceGuard {
      val clientSize = model.size.valueOrNull
      val currentSize = initialSize ?: contentPane.size
      // Compares against the client's size but writes preferredSize; e.g. model size 800x600 and
      // content 800x600 sends nothing, content 1024x600 sends a new preferredSize; with no model
      // size yet it always sends.
      if (clientSize?.let { it.width == currentSize.width && it.height == currentSize.height } == true) return
      if (window.isShowing) {
        window.revalidate()
      }
      logger.trace {
        decode(-723626652, -723620012, 40669768963726L.toInt()) + model.preferredSize.valueOrNull +
        decode(-723626651, -723643844, 40669768963726L.toInt()) + currentSize.toLx() +
        decode(-723626630, -723645181, 40669768963726L.toInt()) + model.location
      }
      if (paranoidLogger.isTraceEnabled) paranoidLogger.trace(Throwable())
      model.preferredSize.set(currentSize.toLx())
    }
  }

  /**
   * Hook for subclasses; the base version does nothing.
   */
  open fun adjustWindowSizeIfNeeded() {
  }
  //endregion

  //region Mirror API
  /**
   * Create graphics adapter
   */
  fun bindTo(connection: LuxHostConnection) {
    logger.trace {
      decode(-2132234484, 2132234845, 10606406479098L.toInt()) + this +
      decode(-2132234483, 2132229785, 10606406479098L.toInt()) + connection
    }
    if (paranoidLogger.isTraceEnabled) paranoidLogger.trace(Throwable())
    // A second bind is refused with a warning; an already showing window first reports its
    // position and size so the client starts in sync.
    when {
      isBound() -> {
        logger.warn(decode(-2132234486, -2132238978, 10606406479098L.toInt()))
        return
      }
      window.isShowing -> {
        sendPositionToClientIfNeeded()
        sendSizeToClientIfNeeded(window.size)
      }
    }

    // The binding ends when either this adapter's lifetime or the connection's lifetime ends; its
    // closing action disposes the graphics adapter and clears both fields, so isBound() turns
    // false.
    LifetimeDefinition(lifetime intersect connection.lifetime).apply binding@ {
      this@binding.bracketIfAlive({
        graphicsAdapter = connection.bindAdapter(this@binding, this@LuxComponentAdapter, model)
        LuxBackendLocalBindingManager.bindLocalComponentsIfNeeded(this@binding, this@LuxComponentAdapter)
      }, {
        graphicsAdapter?.dispose()
        graphicsAdapter = null
        bindingLifetime = null
      })
    }.also { bindingLifetime = it }
    // After binding, a configuration is chosen from the window's bounds and a first frame is
    // drawn.
    guessInitialGraphicsConfiguration()
    repaint()
  }

  fun unbind() {
    logger.takeIf { it.isTraceEnabled }?.trace { decode(-1161686433, -1161688999, 115497127219630L.toInt()) + this }
    when {
      !isBound() -> {
        logger.warn(decode(-1161686436, 1161682700, 115497127219630L.toInt()))
        return
      }
    }
    // Terminating the binding lifetime runs the closing action set up in bindTo.
    bindingLifetime?.terminate()
  }
  //endregion

  //region AWT API
  fun getImageProxy(): Image = graphicsAdapter?.backBuffer ?: createMockBuffer()
  val graphicsConfiguration
    get() = window.graphicsConfiguration
  val colorModel: ColorModel
    get() = window.graphicsConfiguration.colorModel
  /**
   * When unbound, callers get a Graphics2D on a throwaway 1x1 image, so drawing has no visible
   * effect rather than failing.
   */
  fun getGraphics(): Graphics2D = graphicsAdapter?.createGraphics() ?: createMockBuffer().createGraphics()

  /**
   * Null while unbound.
   */
  fun getFontMetrics(font: Font) = graphicsAdapter?.getFontMetrics(font)
  fun setForeground(c: Color) {
    graphicsAdapter?.setColor(c)
  }

  fun setBackground(c: Color) {
    graphicsAdapter?.setBackground(c)
  }

  fun setFont(f: Font) {
    graphicsAdapter?.setFont(f)
  }
  //endregion

  /**
   * Terminates the adapter lifetime and restores focus.
   */
  fun dispose() {
    logger.takeIf { it.isTraceEnabled }?.trace(decode(1254490813, -1254490420, 58603574231363L.toInt()) + this)
    // The lifetime is terminated before focus is moved away.
    lifetime.terminate()
    restoreFocus()

  }

  /**
   * a.k.a. unfocus
   */
  private fun restoreFocus() {
    val focusManager = IdeFocusManager.getGlobalInstance()
    // If neither the window nor a component inside it owns focus, focus is left alone; otherwise
    // the default focus target is requested.
    if (!window.isFocusOwner) {
      focusManager.focusOwner?.takeIf { pathToRoot(it)?.any { c -> c == window } == true } ?: return
    }
    focusManager.requestDefaultFocus(false)
  }

  private fun createMockBuffer(): BufferedImage = ImageUtil.createImage(graphicsConfiguration, 1, 1, BufferedImage.TYPE_INT_RGB)
  private fun guessInitialGraphicsConfiguration() {
    // The location comes from getLocationOnScreen below, which returns window.location.
    val bounds = window.bounds.apply { location = getLocationOnScreen() }
    setGraphicsConfiguration(IdeGraphicsEnvironment.getInstance().findGraphicsConfigurationFor(bounds))
  }

  fun setGraphicsConfiguration(gc: GraphicsConfiguration?): Boolean {
    val adapter = graphicsAdapter ?: return false
    // Returns false with no change when unbound, when the configuration is null or not a
    // LuxGraphicsConfiguration, or when the window already uses it.
    if (gc == null || gc !is LuxGraphicsConfiguration || gc == window.graphicsConfiguration) return false
    logger.takeIf { it.isTraceEnabled }?.trace(
      decode(-1059322452, -1059305710, 54014568007252L.toInt()) + this +
      decode(-1059322451, -1059296823, 54014568007252L.toInt()) + gc
    )
    if (paranoidLogger.isTraceEnabled) paranoidLogger.trace(Throwable())
    // Sets the window's configuration through the AWT internal accessor, then gives it to the
    // adapter and redraws both the local window and the client image.
    AWTAccessor.getComponentAccessor().setGraphicsConfiguration(window, gc)
    adapter.setGraphicsConfiguration(gc)
    if (window.isVisible) window.repaint()
    repaint()
    return true
  }

  // Runs the block only if the flag is not already raised, keeping it raised while the block runs
  private inline fun KMutableProperty0<Boolean>.withReentranceGuard(block: () -> Unit) {
    if (get()) return
    set(true)
    // The finally lowers the flag even when the block throws or returns from the enclosing
    // function, as the early returns in receivePosition and sendPositionToClientIfNeeded do.
    try {
      block()
    } finally {
      set(false)
    }
  }

  //region Lux API
  //region Behaviour
  fun setVisible(v: Boolean) {
    // If window isn't not bound to a client, it can't be shown
    if (v && !isBound()) LuxHostService.getInstance().bindIfPossible(this)
    // Nothing to do when both the window and the model already agree with the requested state.
    if (v == window.isVisible && v == model.visible.valueOrDefault(false)) {
      return
    }
    logger.takeIf { it.isTraceEnabled }?.trace {
      decode(-1505408832, -1505397025, 118173235596090L.toInt()) + model.visible.valueOrNull +
      decode(-1505408815, -1505423480, 118173235596090L.toInt()) + v +
      decode(-1505408818, -1505423177, 118173235596090L.toInt()) + model.location
    }
    if (paranoidLogger.isTraceEnabled) paranoidLogger.trace(Throwable())

    window.isVisible = v
    // Setting model.visible triggers the model subscription; the raised guard makes
    // receiveVisibilityChange skip, so the value is not applied back to the window.
    this::reenterLock.withReentranceGuard {
      model.visible.set(v)
    }
    if (v) repaint()
  }

  fun requestFocus(
    lightweightChild: Component,
    temporary: Boolean,
    focusedWindowChangeAllowed: Boolean,
    time: Long,
    cause: FocusEvent.Cause
  ): Boolean {
    // A child that already owns focus counts as a success; otherwise the focus change goes through
    // the IDE focus peer.
    val currentOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner
    if (currentOwner == lightweightChild) {
      return true
    }

    return IdeKeyboardFocusManagerPeer.deliverFocus(
      currentOwner, lightweightChild, window, temporary,
      focusedWindowChangeAllowed, time, cause
    )
  }
  //endregion

  //region Rendering
  fun flush() {
    graphicsAdapter?.flush()
  }

  /**
   * Paints the window into a fresh adapter graphics and flushes so the drawing is sent; does
   * nothing during layout or while unbound.
   */
  fun repaint() {
    if (isInLayout) {
      return
    }
    if (!isBound()) {
      return
    }
    val g = graphicsAdapter?.createGraphics()
    paint(g)
    graphicsAdapter?.flush()
  }

  fun updateCursor() {
    // Sends the cursor of the component under the mouse, or the default cursor when there is none.
    IdeMouseInfoPeer.getComponentUnderCursor()?.cursor.let {
      model.cursor.set((it ?: Cursor.getDefaultCursor()).toLx())
    }
  }
  //endregion

  //region Convenient
  override fun toString(): String {
    val state = if (isBound()) decode(-1602066714, 1602075860, 139364700906789L.toInt())
    else decode(-1602066711, 1602060536, 139364700906789L.toInt())
    return javaClass.simpleName + "" + state + decode(-1602066712, -1602074324, 139364700906789L.toInt()) + luxId +
           decode(-1602066709, -1602079681, 139364700906789L.toInt()) + window.javaClass.simpleName + ""
  }
  //endregion

  //region Experimental
  fun paint(g: Graphics?) {
    window.paint(g)
  }

  fun print(g: Graphics?) {
    window.print(g)
  }

  /**
   * Returns window.location as it is, with no conversion.
   */
  fun getLocationOnScreen() = window.location

  /**
   * Reports the current window size as the minimum size.
   */
  val minimumSize
    get() = window.size
  //endregion

  fun addLocalComponent(lifetime: Lifetime, localComponentModel: LxLocalComponent): LxLocalComponentId {
    // Ids come from a counter shared by all adapters, so each call gets the next number; the entry
    // is registered under the caller's lifetime.
    val id = LxLocalComponentId(localComponentCounter++)
    model.localComponents.addUnique(lifetime, id, localComponentModel)
    if (logger.isTraceEnabled) {
      logger.trace(decode(-1174388456, 1174381759, 86110973706968L.toInt()) + localComponentModel::class.java.name +
                   decode(-1174388455, 1174392607, 86110973706968L.toInt()) + id +
                   decode(-1174388447, -1174393531, 86110973706968L.toInt()) + this)
    }
    return id
  }

  private fun trackInputLocation() {
    trackFocusedComponentInWindow(window, lifetime, Consumer<Component?> { })
  }

  /**
   * On any focus-manager property change, the listener receives the focus owner if it lies inside
   * the window and null otherwise; when the lifetime ends, the listener is removed and receives a
   * final null.
   */
  private fun trackFocusedComponentInWindow(window: Window, lifetime: Lifetime, listener: Consumer<Component?>) {
    val keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager()
    val kfmListener = object : PropertyChangeListener {
      override fun propertyChange(evt: PropertyChangeEvent) {
        val focusOwner = keyboardFocusManager.focusOwner
        listener.accept(focusOwner?.takeIf { SwingUtilities.isDescendingFrom(it, window) })
      }
    }
    lifetime.bracketIfAlive({
      keyboardFocusManager.addPropertyChangeListener(kfmListener)
    }, {
      keyboardFocusManager.removePropertyChangeListener(kfmListener)
      listener.accept(null)
    })
  }

  //region JBR API
  fun drawOperationsCollected(): Int = graphicsAdapter?.drawOperationsCollected() ?: 0

  fun clearDrawOperations() = graphicsAdapter?.clear()
  //endregion

  companion object {
    private var localComponentCounter = 0

    private val CHUNK_KEYS = intArrayOf(75, 118, 81, 53, 87, 42, 120)
    private val SHIFT_TABLE = intArrayOf(
      45, 11, 166, 252, 33, 54, 119, 194, 2, 67,
      218, 5, 70, 167, 26, 255, 210, 50, 29, 240,
      16, 102, 242, 151, 72, 6, 74, 124, 217, 165,
      198, 84, 164, 92, 35, 83, 100, 64, 21, 158,
      69, 55, 195, 103, 15, 244, 53, 168, 179, 251,
      192, 150, 153, 14, 93, 88, 41, 42, 177, 152,
      234, 221, 36, 137, 68, 246, 116, 136, 207, 224,
      37, 123, 131, 94, 24, 145, 203, 181, 112, 118,
      235, 183, 144, 128, 32, 7, 186, 109, 110, 108,
      226, 209, 126, 232, 212, 117, 4, 170, 111, 73,
      157, 87, 196, 254, 146, 39, 56, 30, 28, 147,
      139, 20, 71, 176, 239, 187, 191, 52, 105, 63,
      213, 96, 46, 115, 202, 220, 48, 227, 219, 237,
      247, 175, 236, 211, 76, 85, 19, 189, 0, 120,
      143, 101, 159, 188, 197, 230, 66, 49, 80, 231,
      104, 172, 47, 138, 107, 23, 133, 171, 141, 132,
      155, 148, 154, 185, 200, 222, 229, 38, 129, 78,
      121, 243, 57, 245, 204, 206, 180, 215, 95, 79,
      113, 174, 214, 43, 89, 114, 17, 122, 18, 65,
      149, 90, 248, 161, 216, 225, 25, 228, 160, 156,
      60, 238, 162, 205, 182, 40, 250, 82, 44, 208,
      241, 135, 184, 130, 12, 106, 142, 91, 61, 169,
      134, 27, 31, 127, 9, 201, 99, 178, 8, 13,
      3, 86, 140, 34, 233, 1, 51, 223, 253, 59,
      125, 163, 97, 58, 22, 75, 77, 81, 190, 249,
      173, 199, 10, 193, 62, 98
    )
    // encodedStrings is filled once in init; decodedStrings caches each decode result under the
    // same slot, so each entry is decoded at most once.
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(52)
      var count = 0
      // Each non-empty blob is split into chunks: the first is 13 characters, and each later
      // chunk's length is the code of the character just before it; every character is XORed with
      // the blob's mask XOR a key from CHUNK_KEYS chosen by position modulo 7.
      for ((blob, mask) in arrayOf("" to 86, "" to 87)) {
        if (blob.isEmpty()) continue
        var length = 13
        var pos = -1
        while (true) {
          pos++
          val chunk = blob.substring(pos, pos + length).toCharArray()
          for (j in chunk.indices) {
            chunk[j] = (chunk[j].code xor (mask xor CHUNK_KEYS[j % 7])).toChar()
          }
          strings[count++] = String(chunk).intern()
          pos += length
          if (pos >= blob.length) break
          length = blob[pos].code
        }
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(52)
    }

    // Lazily decodes and caches an entry of the packed string table
    private fun decode(index: Int, key: Int, seed: Int): String {
      // The slot is the low 16 bits of index XOR seed XOR a fixed constant, so different argument
      // triples can select the same entry.
      val slot = (index xor seed xor 0xffff83e4.toInt()) and 0xffff
      decodedStrings[slot]?.let { return it }
      val chars = (encodedStrings[slot] ?: return "").toCharArray()
      val shift = SHIFT_TABLE[chars[0].code and 0xff]
      // Even and odd positions use separate running keys: the low and high bytes of key XOR seed,
      // each reduced by a shift looked up from the first encoded character.
      val mixed = key xor seed
      var even = (mixed and 0xff) - shift
      // Subtraction wraps within a byte, e.g. low byte 10 with shift 40 gives -30, which becomes
      // 226.
      if (even < 0) even += 256
      var odd = ((mixed and 0xffff) ushr 8) - shift
      if (odd < 0) odd += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor even).toChar()
          // Each running key is rotated right by 3 within a byte and mixed with the character just
          // produced, e.g. 0x41 rotates to 0x28 before the XOR.
          even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
        } else {
          chars[i] = (chars[i].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }
  }
}
