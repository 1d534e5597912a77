/*
 * Manages the host windows that wrap Swing components for remote display and ties them to the
 * controller connection. luxifyComponent moves a component into a new dialog or window host,
 * leaving a placeholder where it stood, and binds the host's adapter when a controller exists.
 * attachConnection later binds every adapter registered so far, so components created before the
 * controller connects get bound once it arrives. The two maps give lookups by id and by window,
 * and the companion object unpacks and decodes the text used in log and error messages.
 */
package com.jetbrains.rdserver.lux.services

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.ui.LafManagerListener
import com.intellij.ide.ui.UISettingsListener
import com.intellij.openapi.MnemonicHelper
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.application.impl.LaterInvocator
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.impl.view.FontLayoutService
import com.intellij.openapi.wm.IdeFrame
import com.intellij.openapi.wm.ex.WindowManagerEx
import com.intellij.openapi.wm.impl.IdeFrameImpl
import com.intellij.openapi.wm.impl.welcomeScreen.WelcomeFrame
import com.intellij.ui.components.JBLabel
import com.intellij.util.IJSwingUtilities
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.ide.model.LuxLayoutSource
import com.jetbrains.rd.ide.model.LxIdeFrameRef
import com.jetbrains.rd.ide.model.LxLuxWindowRef
import com.jetbrains.rd.ide.model.LxNonLuxWindowRef
import com.jetbrains.rd.ide.model.LxWindowRef
import com.jetbrains.rd.platform.codeWithMe.lux.LuxImageCache
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.platform.util.subscribe
import com.jetbrains.rd.ui.bindable.showingProperty
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.actions.ActionTimestamp
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.adapter.LuxDialogAdapter
import com.jetbrains.rdserver.lux.adapter.LuxFrameAdapter
import com.jetbrains.rdserver.lux.adapter.LuxPanelAdapter
import com.jetbrains.rdserver.lux.awt.LuxHostPanelDialog
import com.jetbrains.rdserver.lux.awt.LuxHostPanelWindow
import com.jetbrains.rdserver.lux.awt.LuxWindowWithAdapter
import java.awt.Component
import java.awt.Dialog
import java.awt.Frame
import java.awt.Window
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.RootPaneContainer
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Service
class LuxHostService : LifetimedService() {
  /**
   * Image cache whose removed items are reported to the controller, as set up in init.
   */
  val imageCache = LuxImageCache.Backend()

  private val logger : Logger = Logger.getInstance(javaClass)
  /**
   * Separate logger whose trace level, when enabled, records a Throwable so the caller's stack
   * trace appears in the log.
   */
  private val paranoidLogger : Logger = Logger.getInstance(decryptString(2000687365, -2000704136, 63335588438853L.toInt()) + LuxHostService::class.java.name)

  /**
   * Adapters keyed by the id that register hands out; attachConnection walks these to bind pending
   * ones.
   */
  private val adapters = HashMap<Int, LuxComponentAdapter>()
  /**
   * Same adapters keyed by their window, used by getAdapterByWindow and wrapWindowToLxRef.
   */
  private val windowToAdapter = HashMap<Window, LuxComponentAdapter>()

  /**
   * Next id to hand out; it only ever increases, so ids are not reused while the service lives.
   */
  private var componentCounter = 0

  /**
   * Set by postponeWelcomeFrameShowing and checked by showWelcomeFrameIfPostponed; it is never
   * reset to false.
   */
  private var welcomeFramePostponed = false

  init {
    val stringKey = 63335588438853L.toInt()
    // timestamps is read here before it may be set below, so an instance makes these subscriptions
    // only if timestamps is still null when it is constructed.
    if (timestamps == null) {
      if (logger.isTraceEnabled) {
        logger.trace(decryptString(2000687360, -2000691698, stringKey))
      }

      // Settings and look-and-feel changes both refresh every host window's component tree, and
      // both subscriptions end with the service lifetime.
      ApplicationManager.getApplication().messageBus.subscribe(lifetime, UISettingsListener.TOPIC, UISettingsListener {
        updateUIForLuxComponents()
      })

      ApplicationManager.getApplication().messageBus.subscribe(lifetime, LafManagerListener.TOPIC, LafManagerListener {
        updateUIForLuxComponents()
      })

      // Removal is sent on the EDT under any modality so it is not held back by an open modal
      // dialog; if no controller is connected by then, nothing is sent.
      imageCache.onItemsRemoved { items ->
        lifetime.coroutineScope.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) {
          LuxHostConnection.controllerInstance?.removeImages(items)
        }
      }
    }

    if (ActionTimestamp.getFlags() != null) {
      timestamps = arrayOfNulls(2)
    }
  }



  /**
   * Has no effect when timestamps is set.
   */
  fun postponeWelcomeFrameShowing() {
    val stringKey = 49788067718064L.toInt()
    if (timestamps != null) return
    if (logger.isTraceEnabled) {
      logger.trace(decryptString(806818296, 806814575, stringKey))
    }

    welcomeFramePostponed = true
  }

  fun showWelcomeFrameIfPostponed() {
    val stringKey = 91730389416115L.toInt()
    // When timestamps is null, this returns unless a showing was postponed; when it is set, the
    // welcome frame check always runs. Because the flag stays true, each later call shows the
    // frame again if no project is open.
    if (timestamps == null && !welcomeFramePostponed) return
    if (timestamps == null) {
      if (logger.isTraceEnabled) {
        logger.trace(decryptString(-1522103560, -1522077132, stringKey))
      }
    }

    WelcomeFrame.showIfNoProjectOpened()
  }

  /**
   * Lifetime of the service; window hosts, subscriptions and coroutines hang off it.
   */
  val lifetime: Lifetime get() = serviceLifetime

  internal fun attachConnection(connection: LuxHostConnection) {
    val stringKey = 81100782793478L.toInt()
    // With timestamps null, a controller connection also shows a postponed welcome frame, and any
    // other connection is logged as an error and rejected before binding.
    if (timestamps == null && connection.isControllerConnection()) {
      showWelcomeFrameIfPostponed()
    }
    else if (timestamps == null) {
      logger.error(decryptString(-1084669621, -1084685448, stringKey))
      return
    }

    if (timestamps == null) {
      if (logger.isTraceEnabled) {
        logger.trace(decryptString(-1084669622, 1084668900, stringKey) + connection)
      }
    }

    // Binds adapters registered before a controller existed; bindIfPossible still skips ignored
    // windows and IDE frames.
    adapters.values.forEach(::bindIfPossible)
  }

  /**
   * Re-applies the current look and feel to each host window, under the controller's client id so
   * the update runs in that client's context.
   */
  private fun updateUIForLuxComponents() {
    val stringKey = 79341197593670L.toInt()
    val instance = LuxHostConnection.controllerInstance
    if (instance == null) {
      if (timestamps == null) {
        if (logger.isTraceEnabled) {
          logger.trace(decryptString(266747400, -266735972, stringKey))
        }
      }
      return
    }

    // Returns without updating when timestamps is set, even though a controller exists.
    if (timestamps != null) return
    if (logger.isTraceEnabled) {
      logger.trace(decryptString(266747415, 266744993, stringKey))
    }

    ClientId.withExplicitClientId(instance.session.clientId) {
      for (adapter in adapters.values) {
        IJSwingUtilities.updateComponentTreeUI(adapter.window)
      }
    }
  }

  /**
   * Decides whether an adapter may be bound; the main IDE frame and windows passed to
   * doNotLuxifyWindow are never bound.
   */
  private fun shouldBindAdapter(adapter: LuxComponentAdapter): Boolean {
    val window = adapter.window

    if (window is IdeFrameImpl) {
      return false
    }

    if (ignoredWindows.contains(window)) {
      return false
    }

    return true
  }

  /**
   * Windows are held weakly, so listing one here does not keep it from being collected.
   */
  private val ignoredWindows = ContainerUtil.createWeakSet<Window>()
  fun doNotLuxifyWindow(window: Window) {
    val stringKey = 19445647444481L.toInt()
    if (logger.isTraceEnabled) {
      logger.trace(decryptString(-1964459950, 1964465338, stringKey) + window)
    }

    ignoredWindows.add(window)
  }

  /**
   * Moves component into a new host window tied to lifetime and returns the host's adapter. If the
   * component already has a parent, a placeholder takes its slot until the lifetime ends, and then
   * the component is put back.
   */
  fun luxifyComponent(lifetime: Lifetime, component: Component, fosterParent: Component? = null, explicitOwner : Window? = null, trackVisibility: Boolean = false, useDialogHost: Boolean = true, layoutSource: LuxLayoutSource = LuxLayoutSource.Frontend): LuxPanelAdapter {
    val stringKey = 139567748650334L.toInt()
    // A dead lifetime is only logged; the method still goes on to build the host.
    if (lifetime.isNotAlive) {
      logger.error(decryptString(-1508595959, 1508575961, stringKey))
    }

    if (logger.isTraceEnabled) {
      logger.trace(decryptString(-1508595960, 1508587866, stringKey) + component)
    }

    if (paranoidLogger.isTraceEnabled) {
      paranoidLogger.trace(Throwable())
    }

    // A non-null parent means the component is embedded in an existing layout and must be swapped
    // for a placeholder.
    val embedded = component.parent
    val substitute = embedded?.let { substituteComponent(lifetime, component) }

    MnemonicHelper.init(component)

    // The window holding the old parent becomes the default owner; it must not itself be a host
    // window.
    val parentWindow = embedded?.let { SwingUtilities.windowForComponent(it) }
    logger.assertTrue(parentWindow !is LuxWindowWithAdapter, decryptString(-1508595961, 1508605667, stringKey))

    // Owner priority: explicitOwner, then the parent's window, then the last Dialog among the
    // current modal entities.
    val actualParent = explicitOwner
      ?: parentWindow
      ?: LaterInvocator.getCurrentModalEntities().filterIsInstance<Dialog>().lastOrNull()

    val window = if (useDialogHost) {
      // A dialog host needs a Frame or Dialog owner; any other owner, or none, is replaced by the
      // visible frame from fallbackParentWindow.
      LuxHostPanelDialog(lifetime, (actualParent as? Frame) ?: (actualParent as? Dialog) ?: fallbackParentWindow(), component, embedded, layoutSource)
    }
    else {
      // A plain window host accepts any Window owner and uses the fallback frame only when there
      // is none.
      LuxHostPanelWindow(lifetime, actualParent ?: fallbackParentWindow(), component, embedded, layoutSource)
    }

    if (logger.isTraceEnabled) {
      logger.trace(decryptString(-1508595963, 1508584355, stringKey) + window +
                   decryptString(-1508595964, 1508590558, stringKey) + explicitOwner +
                   decryptString(-1508595965, 1508589764, stringKey) + window.parent)
    }

    // Binds at once when a controller is connected; otherwise attachConnection binds it later.
    bindIfPossible(window.adapter)

    // The foster parent is the given one, or else the old container, so the host window still has
    // a logical parent.
    UIUtil.setFosterParent(window, fosterParent ?: embedded)

    lifetime.onTerminationIfAlive {
      val terminationKey = 52362132292050L.toInt()
      if (logger.isTraceEnabled) {
        logger.trace(decryptString(-2108968006, 2108949941, terminationKey) + window +
                     decryptString(-2108968007, -2108971667, terminationKey) + component)
      }

      // The foster parent link is cleared before the window is disposed.
      UIUtil.setFosterParent(window, null)
      window.dispose()

      // A component that had no parent of its own is taken out of the host window
      if (embedded == null && SwingUtilities.isDescendingFrom(component, window)) {
        component.parent.remove(component)
      }
    }

    // Visibility is tracked only when a placeholder exists, that is, when the component had a
    // parent: the host's content pane follows whether the placeholder is showing.
    if (trackVisibility) {
      substitute?.showingProperty()?.advise(lifetime) { showing ->
        val visibilityKey = 55828935991909L.toInt()
        if (logger.isTraceEnabled) {
          val negation = if (!showing) decryptString(-1343893489, 1343887356, visibilityKey) else ""
          logger.trace(decryptString(-1343893496, -1343899692, visibilityKey) + component +
                       decryptString(-1343893495, -1343906041, visibilityKey) + negation +
                       decryptString(-1343893494, -1343888420, visibilityKey))
        }

        (window as RootPaneContainer).contentPane.isVisible = showing
      }
    }

    return window.adapter
  }

  /**
   * Visible frame used as owner when no suitable parent is found.
   */
  private fun fallbackParentWindow() : JFrame {
    return WindowManagerEx.getInstanceEx().findVisibleFrame()
  }

  /***
   * @return placeholder that is connected with component
   */
  private fun substituteComponent(lifetime: Lifetime, component: Component): Component {
    // The placeholder is built before the swap so that it copies the component's current bounds
    // and background.
    val placeholder = generatePlaceholder(component)
    val embedded = component.parent

    // The placeholder takes the component's place in its container while the lifetime is alive
    lifetime.bracketIfAlive({
      val stringKey = 15857107735482L.toInt()
      if (logger.isTraceEnabled) {
        logger.trace(decryptString(88482260, -88499896, stringKey) + component)
      }

      (component as? JComponent)?.putClientProperty(decryptString(88482251, 88489596, stringKey), true)
      placeholder.putClientProperty(decryptString(88482250, -88485418, stringKey), true)

      // Inserting at the component's z-order index keeps the placeholder in the same slot. For
      // example, a component at index 2 of 4 is replaced by the placeholder at index 2.
      val index = embedded.getComponentZOrder(component)
      embedded.remove(component)
      embedded.add(placeholder, index)
    }, {
      // Restore runs under the local client id; it first detaches the component from the host
      // window it was moved into.
      ClientId.withExplicitClientId(ClientId.localId) {
        val stringKey = 107162936427551L.toInt()
        if (logger.isTraceEnabled) {
          logger.trace(decryptString(-792562068, 792564777, stringKey) + component)
        }

        component.parent?.remove(component)

        // The component goes back only if the placeholder is still in the original container,
        // taking its index; otherwise the component stays detached.
        val isPlaceholderInPlace = placeholder.parent == embedded
        val jcomponent = component as? JComponent

        if (isPlaceholderInPlace) {
          val index = embedded.getComponentZOrder(placeholder)
          embedded.remove(placeholder)
          embedded.add(component, index)
        }

        jcomponent?.putClientProperty(decryptString(-792562065, 792561267, stringKey), null)
        placeholder.putClientProperty(decryptString(-792562065, 792561267, stringKey), null)
      }
    })

    return placeholder
  }

  /**
   * Builds a panel with a centered label from the message bundle, sized and colored like the
   * component it stands in for.
   */
  private fun generatePlaceholder(component: Component) : JComponent {
    val stringKey = 13306085404461L.toInt()
    val label = JBLabel(SplitBackendBundle.message(decryptString(276716913, -276715787, stringKey)))
    label.horizontalAlignment = SwingConstants.CENTER

    return JBUI.Panels.simplePanel(label).apply {
      bounds = component.bounds
      background = component.background
    }
  }

  /**
   * Returns a new id and records the adapter under both that id and its window, each entry added
   * with the given lifetime.
   */
  fun register(lifetime: Lifetime, adapter: LuxComponentAdapter) : Int {
    // Post-increment: the first call returns 0 and leaves the counter at 1.
    val id = componentCounter++
    adapters.addUnique(lifetime, id, adapter)
    windowToAdapter.addUnique(lifetime, adapter.window, adapter)

    return id
  }

  /**
   * Binds the adapter to the current controller connection if it is allowed and a controller
   * exists, otherwise does nothing.
   */
  fun bindIfPossible(adapter: LuxComponentAdapter) {
    val stringKey = 89853435484547L.toInt()
    if (!shouldBindAdapter(adapter)) {
      return
    }

    // With no controller, the adapter stays unbound until attachConnection calls this method again
    // for it.
    val controllerInstance = LuxHostConnection.controllerInstance
    if (controllerInstance == null) {
      if (logger.isTraceEnabled) {
        logger.trace(decryptString(-1575310368, 1575316176, stringKey) + adapter + decryptString(-1575310367, -1575318384, stringKey))
      }
      if (paranoidLogger.isTraceEnabled) {
        paranoidLogger.trace(Throwable())
      }

      return
    }

    adapter.bindTo(controllerInstance)
  }

  /**
   * Returns the adapter registered for this window, or null when there is none.
   */
  fun getAdapterByWindow(window: Window?) : LuxComponentAdapter? {
    return windowToAdapter[window]
  }

  fun wrapWindowToLxRef(window: Window?) : LxWindowRef? {
    val adapter = windowToAdapter[window]
    // Branch order matters: an IdeFrame gets LxIdeFrameRef even if it has an adapter, and any
    // other window with an adapter gets its lux id. Windows with no adapter become
    // LxNonLuxWindowRef whether or not they are Frames.
    return when {
      window == null -> null
      window is IdeFrame -> LxIdeFrameRef()
      adapter != null -> LxLuxWindowRef(adapter.luxId)
      window is Frame -> LxNonLuxWindowRef()

      else -> LxNonLuxWindowRef()
    }
  }

  /**
   * Returns the adapter registered under this id, or null when there is none.
   */
  fun getAdapter(id: Int) : LuxComponentAdapter? {
    return adapters[id]
  }

  /**
   * First frame adapter whose window is the IDE main frame, in HashMap iteration order.
   */
  val mainWindow get() = adapters.values.filterIsInstance<LuxFrameAdapter>().find { it.window is IdeFrameImpl }

  /**
   * First modal dialog adapter found in HashMap iteration order; which one it returns when several
   * are modal is not defined by registration order.
   */
  val currentModalWindow get() = adapters.values.filterIsInstance<LuxDialogAdapter>().find { it.isModal }

  companion object {
    /**
     * Shared across instances and read throughout the class; init sets it to a two-element array
     * when ActionTimestamp.getFlags() is non-null.
     */
    @JvmStatic
    var timestamps: Array<ActionTimestamp?>? = null

    /**
     * Seven-entry masks applied by unpackStrings to char i using index i % 7.
     */
    private val stringMask = intArrayOf(50, 36, 116, 109, 52, 112, 118)
    private val instanceStringMask = intArrayOf(96, 125, 123, 67, 89, 23, 47)

    /**
     * 256-entry table indexed by the low byte of an entry's first char, giving the shift that
     * decode subtracts.
     */
    private val stringShifts = intArrayOf(
      249, 231, 171, 226, 104, 205, 147, 8, 33, 109, 133, 156, 91, 215, 128, 168,
      180, 22, 111, 127, 244, 163, 137, 236, 216, 114, 11, 210, 51, 157, 21, 153,
      154, 94, 17, 150, 99, 14, 13, 42, 87, 191, 77, 90, 96, 196, 182, 117,
      108, 183, 186, 80, 15, 242, 189, 174, 198, 71, 122, 58, 136, 132, 241, 151,
      235, 45, 89, 119, 118, 230, 184, 63, 113, 36, 10, 175, 239, 125, 74, 44,
      173, 165, 12, 69, 169, 176, 155, 75, 72, 166, 84, 237, 222, 31, 187, 59,
      43, 46, 139, 97, 60, 112, 28, 140, 98, 120, 32, 39, 190, 76, 34, 129,
      202, 246, 86, 116, 233, 141, 219, 101, 248, 217, 105, 238, 131, 18, 81, 245,
      25, 192, 146, 24, 126, 158, 251, 62, 23, 110, 115, 0, 95, 3, 102, 20,
      85, 164, 1, 247, 134, 92, 29, 243, 255, 121, 145, 82, 228, 152, 232, 204,
      203, 138, 83, 212, 4, 167, 93, 41, 161, 185, 223, 170, 78, 208, 49, 123,
      7, 206, 2, 70, 37, 194, 47, 207, 61, 54, 209, 234, 213, 38, 40, 143,
      227, 5, 64, 197, 199, 79, 68, 35, 148, 211, 181, 221, 48, 130, 50, 53,
      159, 55, 252, 30, 9, 16, 177, 254, 66, 100, 229, 162, 240, 188, 225, 214,
      56, 218, 250, 19, 65, 160, 6, 144, 253, 172, 57, 88, 135, 73, 26, 124,
      27, 201, 195, 149, 193, 52, 107, 106, 178, 103, 224, 142, 200, 67, 179, 220
    )

    private val instanceStringShifts = intArrayOf(
      234, 127, 148, 200, 220, 92, 138, 224, 88, 109, 254, 110, 111, 162, 231, 47,
      27, 73, 248, 213, 192, 114, 194, 132, 141, 51, 112, 28, 103, 145, 102, 117,
      135, 177, 236, 222, 78, 179, 10, 57, 7, 151, 89, 243, 225, 172, 169, 125,
      201, 98, 150, 237, 152, 62, 228, 239, 235, 35, 31, 17, 165, 122, 71, 241,
      50, 108, 149, 33, 22, 8, 67, 97, 240, 198, 106, 129, 207, 107, 82, 85,
      167, 197, 81, 131, 204, 178, 226, 205, 104, 195, 96, 21, 45, 153, 183, 75,
      251, 171, 66, 155, 16, 253, 203, 188, 223, 193, 46, 238, 210, 86, 79, 59,
      176, 120, 128, 64, 164, 95, 160, 56, 40, 83, 100, 246, 184, 2, 119, 143,
      189, 218, 1, 146, 18, 174, 24, 133, 87, 74, 58, 42, 115, 94, 212, 126,
      211, 26, 44, 61, 216, 124, 93, 140, 137, 55, 134, 130, 163, 6, 30, 232,
      182, 230, 9, 13, 180, 139, 154, 48, 76, 32, 249, 252, 173, 4, 38, 242,
      217, 25, 123, 166, 156, 157, 60, 90, 229, 142, 65, 208, 233, 214, 121, 221,
      34, 159, 63, 161, 105, 202, 209, 36, 99, 215, 175, 113, 12, 219, 84, 158,
      72, 185, 186, 196, 168, 15, 68, 191, 52, 144, 116, 190, 39, 43, 206, 19,
      250, 14, 247, 23, 91, 0, 101, 20, 5, 255, 3, 41, 77, 37, 54, 227,
      29, 199, 49, 70, 147, 136, 11, 245, 118, 181, 187, 244, 170, 69, 80, 53
    )

    /**
     * Unpacked entries and decoded results for decryptString; both arrays share the same slot
     * indices.
     */
    private val strings = arrayOfNulls<String>(51)
    private val stringCache = arrayOfNulls<String>(51)
    /**
     * Same pair of arrays for decryptInstanceString, which only getInstance uses.
     */
    private val instanceStrings = arrayOfNulls<String>(3)
    private val instanceStringCache = arrayOfNulls<String>(3)

    init {
      // Each call returns the next free index, so the second call fills the strings table just
      // after the first.
      val count = unpackStrings("", 16, 14, stringMask, strings, 0)
      unpackStrings("", 30, 4, stringMask, strings, count)
      unpackStrings("", 20, 65, instanceStringMask, instanceStrings, 0)

      // Wraps the current FontLayoutService with LuxFontLayoutService once, when the class is
      // first initialized.
      FontLayoutService.setInstance(LuxFontLayoutService(FontLayoutService.getInstance()))
    }

    @JvmStatic
    fun getInstance() : LuxHostService {
      // Looks up the application service and, if it is missing, throws an error naming the class,
      // its class loader and the current client id.
      val stringKey = 71271841665378L.toInt()
      val serviceClass = LuxHostService::class.java
      return ApplicationManager.getApplication().getService(serviceClass)
             ?: throw RuntimeException(decryptInstanceString(1154379360, -1154358623, stringKey) + serviceClass.name +
                                       decryptInstanceString(1154379361, -1154368571, stringKey) + serviceClass.classLoader +
                                       decryptInstanceString(1154379362, -1154373823, stringKey) + ClientId.currentOrNull + ")")
    }

    // Splits the packed data into chunks, each preceded by its length, and unmasks every char of a chunk
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, mask: IntArray, target: Array<String?>, start: Int): Int {
      // Returns start unchanged when there is nothing to unpack.
      if (packed.isEmpty()) return start
      var count = start
      var position = 0
      var length = firstLength
      while (true) {
        // A chunk runs from position for length chars; after it, one char whose code gives the
        // next chunk's length.
        val chars = packed.substring(position, position + length).toCharArray()
        for (i in chars.indices) {
          // Each char is XORed with key xor mask[i % 7], so char 8 of a chunk uses mask[1].
          chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
        }
        target[count++] = String(chars).intern()
        position += length
        // Stops at the end of the data and returns the index after the last entry written.
        if (position >= packed.length) return count
        length = packed[position].code
        position++
      }
    }

    /**
     * Decodes an entry of strings with its own shift table and salt.
     */
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      return decode(strings, stringCache, stringShifts, 0x3241, index, seed, key)
    }

    private fun decryptInstanceString(index: Int, seed: Int, key: Int): String {
      return decode(instanceStrings, instanceStringCache, instanceStringShifts, 0x7f02, index, seed, key)
    }

    private fun decode(table: Array<String?>, cache: Array<String?>, shifts: IntArray, salt: Int, index: Int, seed: Int, key: Int): String {
      // Index, key and salt are XORed and cut to 16 bits to choose the slot; that slot is also the
      // cache index.
      val slot = (index xor key xor salt) and 0xffff
      // Every entry is decoded at most once; later calls return the cached string.
      cache[slot]?.let { return it }

      val chars = (table[slot] ?: return "").toCharArray()
      // The shift is looked up from the low byte of the stored first char, before any char is
      // changed.
      val shift = shifts[chars[0].code and 0xff]
      val mixed = seed xor key
      // The even-position key is the low byte of seed xor key minus shift, wrapped into 0..255.
      // For example, a low byte of 5 with shift 9 gives -4, and adding 256 makes it 252.
      var even = (mixed and 0xff) - shift
      if (even < 0) even += 256
      // The odd-position key is built the same way from the second byte of seed xor key.
      var odd = ((mixed and 0xffff) ushr 8) - shift
      if (odd < 0) odd += 256

      // Even and odd chars use separate running keys, so each one depends on the chars decoded
      // before it at the same parity.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor even).toChar()
          // Rotates the key right by 3 within 8 bits, then mixes in the decoded char. For example,
          // a key of 16 gives (2 or 512) and 255, which is 2, XORed with that char.
          even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
        }
      }

      // Interned and cached, so repeated calls return the same String instance.
      val result = String(chars).intern()
      cache[slot] = result
      return result
    }
  }
}
