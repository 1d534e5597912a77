/*
 * RdBalloon implements the platform Balloon interface for a client session by publishing a
 * BeBalloon model into a session-wide map instead of drawing a Swing balloon locally. show()
 * converts the content component to a BeBehaviorControl, attaches a position context taken from
 * the tracker, subscribes to the model's hide signal and to removals from the map, and then
 * inserts the model under a per-instance id. hide(), hide(ok), dispose(), the hideWithResult
 * signal and removal of the map entry all lead to hideAndDispose, which ends the nested lifetime
 * and removes the entry. Listeners added with addListener get beforeShown before the model is
 * built and onClosed after the lifetime ends.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.ide.DataManager
import com.intellij.ide.ui.ShowingContainer
import com.intellij.notification.impl.NotificationsManagerImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.BalloonListener
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.impl.status.InfoAndProgressPanel
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.util.ui.PositionTracker
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.rd.ide.model.BeBalloon
import com.jetbrains.rd.ide.model.BeEditorAnchor
import com.jetbrains.rd.ide.model.BePopupPositionEditorAnchorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorGutterContext
import com.jetbrains.rd.platform.util.project
import com.jetbrains.rd.ui.bedsl.util.BeUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.editors.textControlId
import com.jetbrains.rdserver.ui.BeBackendContextProvider
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.popup.settings.RdBalloonSettings
import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.ActionListener
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.JComponent
import javax.swing.JLayeredPane

class RdBalloon(private val session: ClientAppSession, private val settings: RdBalloonSettings) : Balloon {

  /**
   * Shared by every balloon of the session, keyed by balloonRdMapId, so handlers on it also see
   * other balloons' events.
   */
  private val beBalloons: IMutableViewableMap<Int, BeBalloon> = BackendPopupModelHost.getInstance(session).uiModel.beBalloons
  /**
   * Nested under the popup host, so it also ends when the host's lifetime ends; subscriptions and
   * the content conversion are bound to it, and isDisposed and wasFadedOut read it.
   */
  private val lifetimeDefinition: LifetimeDefinition = BackendPopupModelHost.getInstance(session).defineNestedLifetime()
  private val lifetime: Lifetime = lifetimeDefinition.lifetime

  /**
   * The counter lives in the companion object, so ids are unique across instances; the first
   * instance gets 1.
   */
  private val balloonRdMapId: Int = idCounter.incrementAndGet()
  /**
   * Stays null until show builds the model, so revalidate does nothing before then.
   */
  private var balloonBeModel: BeBalloon? = null

  /**
   * A set ignores duplicate registrations, and copy-on-write iteration lets a listener add or
   * remove listeners during a callback.
   */
  private val myPopupListeners: MutableCollection<JBPopupListener> = CopyOnWriteArraySet()
  private var myOnClickListener: ActionListener? = null
  /**
   * Set in show and cleared in hideAndDispose; a second show on the same instance returns early.
   */
  private var isShown = false
  /**
   * Kept so hideAndDispose removes the content from the same container it was added to.
   */
  private var showingContainer: ShowingContainer? = null

  override fun show(target: RelativePoint?, preferredPosition: Balloon.Position?) {
    show(PositionTracker.Static<Balloon>(target), preferredPosition)
  }

  /**
   * Anchors at the pane's top-left corner; a null pane throws at the !!.
   */
  override fun show(pane: JLayeredPane?) {
    show(RelativePoint(pane!!, Point(0, 0)), Balloon.Position.above)
  }

  /**
   * Integer centre, for example a 201x100 component gives the point (100, 50).
   */
  override fun showInCenterOf(component: JComponent?) {
    val size = component!!.size
    show(RelativePoint(component, Point(size.width / 2, size.height / 2)), Balloon.Position.above)
  }

  override fun show(tracker: PositionTracker<Balloon>?, preferredPosition: Balloon.Position?) {
    val key = 3305900576962L.toInt()
    logger.trace(decodeString(1224234277, -1224220958, key))
    // Content flagged by InfoAndProgressPanel as a fake balloon is never published, and isShown
    // stays false.
    if (settings.content.getClientProperty(InfoAndProgressPanel.FAKE_BALLOON) != null) {
      logger.trace(decodeString(1224234276, 1224215984, key))
      return
    }
    if (settings.content.getClientProperty(NotificationsManagerImpl.NOTIFICATION_BALLOON_FLAG) != null) {
      logger.trace(decodeString(1224234275, 1224217629, key))
      return
    }
    if (isShown) {
      logger.trace(decodeString(1224234274, -1224221880, key))
      return
    }
    // Only an explicitly invisible component stops here; a null tracker or component makes the
    // comparison false and show continues.
    if (tracker?.component?.isVisible == false) {
      logger.trace(decodeString(1224234273, 1224242210, key))
      return
    }

    // Listeners run before isShown is set, before the content is converted and before anything
    // reaches the map.
    fireBeforeShown()
    isShown = true

    // The project is null when there is no tracker or component, and that null is passed to
    // ShowingContainer.getInstance.
    val project = tracker?.component?.let { DataManager.getInstance().getDataContext(it).project }
    showingContainer = ShowingContainer.getInstance(project)
    showingContainer?.add(settings.content)

    // Conversion is bound to this balloon's lifetime, so it stops when hideAndDispose terminates
    // the lifetime.
    val control = BeBehaviorControl(settings.content.toBeModel(
      TrackOptions(session, conversionContext = BeConversionContext.POPUP),
      lifetime
    ))
    val balloon = BeBalloon(control, settings.toBeModel())
    // The position context is set before the model is put into the map.
    enrichContext(balloon, tracker, preferredPosition)
    balloonBeModel = balloon

    // A hide request from the model closes the balloon with the result it carries.
    balloon.hideWithResult.advise(lifetime) { isOk ->
      logger.trace { decodeString(-1699508814, 1699506026, 12392680147008L.toInt()) + isOk }
      hideAndDispose(isOk)
    }

    beBalloons.adviseAddRemove(lifetime) { eventType, rdMapId, _ ->
      val lambdaKey = 8963891046446L.toInt()
      logger.trace {
        decodeString(-294294063, -294295294, lambdaKey) + eventType + decodeString(-294294064, 294291006, lambdaKey) + rdMapId
      }
      // Only removal of this balloon's own key closes it; all other add and remove events on the
      // shared map are only logged.
      if (rdMapId == balloonRdMapId && eventType == AddRemove.Remove) {
        logger.trace { decodeString(-294294057, 294292850, lambdaKey) + rdMapId }
        hideAndDispose(false)
      }
      else {
        logger.trace(decodeString(-294294058, 294307391, lambdaKey))
      }
    }

    logger.trace { decodeString(1224234287, 1224214178, key) + balloonRdMapId + decodeString(1224234286, -1224213132, key) }
    // The model is published only after both subscriptions exist, so a removal of this entry
    // cannot be missed.
    beBalloons.put(balloonRdMapId, balloon)

    balloon.updateLayout.fire(Unit)
    // The application-wide BalloonListener topic is told about the shown balloon.
    getBalloonListener().balloonShown(this)
  }

  private fun getBalloonListener(): BalloonListener =
    ApplicationManager.getApplication().messageBus.syncPublisher(BalloonListener.TOPIC)

  /**
   * Picks a context by component kind, trying editor text first, then the gutter, then a generic
   * point context; nothing is set if the tracker is null or yields no location.
   */
  private fun enrichContext(beBalloon: BeBalloon, tracker: PositionTracker<Balloon>?, preferredPosition: Balloon.Position?) {
    if (tracker == null) return
    val point = tracker.recalculateLocation(this) ?: return
    val position = BeUtil.toBePosition(preferredPosition)
    // A static tracker is built from a RelativePoint, so the component comes from that point.
    val component = if (tracker is PositionTracker.Static<*>) point.originalComponent else tracker.component

    if (component is EditorComponentImpl) {
      val context = BeBackendContextProvider.getPointContext(session, point, null)
      // A generic context that is already an editor context is used as is; otherwise an editor
      // context is built from the text control id.
      if (context is BePopupPositionEditorContext) {
        beBalloon.context.set(context)
        return
      }

      val editor = component.editor
      // An editor without a text control id gets no context.
      val id = editor.textControlId ?: return
      val anchorPosition = editor.getUserData(PopupFactoryImpl.ANCHOR_POPUP_POSITION)
      val editorContext = if (anchorPosition == null) {
        BePopupPositionEditorContext(id, position)
      }
      else {
        // The popup is anchored to a visual position inside the editor
        val logicalPosition = editor.visualToLogicalPosition(anchorPosition)
        // The anchor is stored as a logical line and column, not as pixels.
        val anchor = BeEditorAnchor(logicalPosition.line, logicalPosition.column, logicalPosition.leansForward)
        BePopupPositionEditorAnchorContext(anchor, id, position)
      }
      beBalloon.context.set(editorContext)
      return
    }

    if (component is EditorGutterComponentEx) {
      val editor = component.editor as? EditorImpl ?: return
      val id = BackendEditorHost.getSynchronizer(editor)?.textControlId ?: return
      // The gutter line comes from the point's coordinates, for example a point at the y of the
      // fifth visual line maps to that line's logical index.
      val line = editor.xyToLogicalPosition(point.originalPoint).line
      beBalloon.context.set(BePopupPositionEditorGutterContext(line, textControlId = id, position = position))
      return
    }

    // For other components the context is left unset when none is found.
    val context = BeBackendContextProvider.getPointContext(session, point, position = position)
    if (context != null) {
      beBalloon.context.set(context)
    }
  }

  /**
   * Reports zero size and ignores setBounds; no geometry for this balloon is kept on this side.
   */
  override fun getPreferredSize(): Dimension = Dimension(0, 0)

  override fun setBounds(bounds: Rectangle?) = Unit

  override fun addListener(listener: JBPopupListener) {
    myPopupListeners.add(listener)
  }

  private fun fireBeforeShown() {
    for (listener in myPopupListeners) listener.beforeShown(LightweightWindowEvent(this))
  }

  private fun fireOnClosed(isOk: Boolean) {
    for (listener in myPopupListeners) listener.onClosed(LightweightWindowEvent(this, isOk))
  }

  /**
   * Closing without an explicit result counts as not OK.
   */
  override fun hide() {
    logger.trace(decodeString(-1281066092, -1281067251, 30250735746684L.toInt()))
    hideAndDispose(false)
  }

  override fun hide(ok: Boolean) {
    val key = 70763216325746L.toInt()
    logger.trace(decodeString(664832409, 664856142, key) + ok + decodeString(664832408, -664857241, key))
    hideAndDispose(ok)
  }

  /**
   * Returns at once if the lifetime has already ended, so every later call does nothing. The
   * lifetime is terminated before the map entry is removed, so the removal handler subscribed in
   * show is already gone. Disposer.dispose(this) calls dispose(), which re-enters here and stops
   * at the guard.
   */
  private fun hideAndDispose(isOk: Boolean) {
    val key = 43147358011110L.toInt()
    logger.trace("${decodeString(-116540653, -116544025, key)}$isOk")
    if (lifetimeDefinition.isNotAlive) {
      logger.trace(decodeString(-116540654, 116529758, key))
      return
    }
    logger.trace(decodeString(-116540655, 116552672, key))
    isShown = false
    showingContainer?.remove(settings.content)

    logger.trace(decodeString(-116540656, -116555447, key))
    lifetimeDefinition.terminate()
    fireOnClosed(isOk)

    logger.trace(decodeString(-116540649, -116534500, key) + balloonRdMapId + decodeString(-116540650, -116550793, key))
    beBalloons.remove(balloonRdMapId)
    Disposer.dispose(this)
  }

  override fun setAnimationEnabled(enabled: Boolean) = Unit

  /**
   * Reads isShown, so it becomes false again after hiding.
   */
  override fun wasFadedIn(): Boolean = isShown

  /**
   * Before show and while shown these are false; they become true once the lifetime ends.
   */
  override fun wasFadedOut(): Boolean = !lifetime.isAlive

  override fun isDisposed(): Boolean = !lifetime.isAlive

  /**
   * Only changes settings; show reads them through settings.toBeModel, so a title set before show
   * is included.
   */
  override fun setTitle(title: String?) {
    settings.title = title
  }

  override fun dispose() {
    hideAndDispose(false)
  }

  override fun revalidate() {
    balloonBeModel?.updateLayout?.fire(Unit)
  }

  /**
   * The tracker is ignored; both overloads only fire updateLayout on the model built by show.
   */
  override fun revalidate(tracker: PositionTracker<Balloon>) {
    balloonBeModel?.updateLayout?.fire(Unit)
  }

  fun setOnClickListener(onClickListener: ActionListener?) {
    myOnClickListener = onClickListener
  }

  /**
   * Holds the logger, the id counter and the tables used to build log messages, all shared by
   * every instance.
   */
  companion object {
    // Log messages are kept encoded; entries are unpacked once and decoded on first use
    private val ENTRY_MASKS = intArrayOf(15, 111, 101, 27, 61, 114, 47)

    private val KEY_PERMUTATION = intArrayOf(
      68, 129, 53, 87, 168, 248, 11, 229, 203, 9,
      142, 250, 172, 251, 196, 221, 193, 144, 43, 16,
      93, 42, 191, 77, 140, 105, 198, 145, 104, 170,
      46, 223, 153, 152, 255, 125, 52, 190, 222, 148,
      8, 13, 65, 159, 201, 55, 84, 224, 22, 241,
      80, 35, 253, 12, 108, 61, 7, 194, 247, 138,
      103, 187, 189, 161, 158, 245, 155, 49, 17, 141,
      235, 106, 47, 118, 95, 131, 112, 173, 92, 239,
      166, 192, 149, 215, 94, 6, 1, 220, 39, 113,
      38, 122, 96, 181, 126, 218, 37, 169, 45, 50,
      175, 48, 32, 211, 79, 36, 139, 20, 15, 244,
      186, 0, 197, 110, 127, 237, 212, 19, 208, 97,
      114, 178, 51, 130, 143, 89, 100, 167, 219, 4,
      71, 107, 86, 27, 72, 162, 73, 5, 3, 147,
      28, 115, 99, 132, 210, 204, 24, 254, 34, 249,
      124, 82, 180, 156, 90, 111, 157, 226, 137, 164,
      88, 23, 202, 58, 233, 128, 240, 26, 119, 30,
      134, 179, 176, 150, 174, 231, 234, 70, 41, 31,
      101, 102, 216, 76, 225, 83, 177, 238, 213, 236,
      81, 60, 10, 252, 63, 85, 207, 209, 2, 67,
      182, 165, 200, 66, 74, 64, 25, 91, 246, 33,
      98, 135, 217, 29, 232, 146, 227, 123, 171, 151,
      109, 75, 133, 56, 14, 163, 62, 206, 116, 214,
      40, 242, 243, 44, 154, 59, 228, 195, 183, 199,
      78, 18, 230, 117, 69, 57, 21, 121, 120, 205,
      160, 184, 188, 136, 185, 54
    )

    private val encodedStrings: Array<String> = unpackStringTable()
    /**
     * A cache with one slot per table entry, filled as decodeString runs.
     */
    private val decodedStrings = arrayOfNulls<String>(31)

    private val logger = Logger.getInstance(RdBalloon::class.java)

    private val idCounter = AtomicInteger()

    /**
     * Two calls add entries in order, each with its own first length and mask.
     */
    private fun unpackStringTable(): Array<String> {
      val entries = ArrayList<String>(31)
      unpackEntries(entries, "", 7, 30)
      unpackEntries(entries, "", 28, 21)
      return entries.toTypedArray()
    }

    // Each entry after the first is prefixed with its length
    private fun unpackEntries(target: MutableList<String>, blob: String, firstLength: Int, mask: Int) {
      if (blob.isEmpty()) return
      var length = firstLength
      var index = 0
      while (true) {
        val chars = blob.substring(index, index + length).toCharArray()
        var position = 0
        do {
          chars[position] = (chars[position].code xor (mask xor ENTRY_MASKS[position % 7])).toChar()
          position++
        } while (position < chars.size)
        target.add(String(chars).intern())
        index += length
        if (index >= blob.length) return
        length = blob[index].code
        index++
      }
    }

    /**
     * The low 16 bits of id xor key xor a constant choose the entry, and a cached result is
     * returned at once. The entry's first character picks a shift from KEY_PERMUTATION. Even and
     * odd positions each use a rolling 8-bit key taken from a byte of seed xor key minus that
     * shift, with 256 added when it is negative, for example 10 - 20 gives 246.
     */
    private fun decodeString(id: Int, seed: Int, key: Int): String {
      val index = (id xor key xor 0xffffc5e5.toInt()) and 0xffff
      decodedStrings[index]?.let { return it }

      val chars = (encodedStrings.getOrNull(index) ?: return "").toCharArray()
      val shift = KEY_PERMUTATION[chars[0].code and 0xff]
      val mixed = seed xor key
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256

      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // An 8-bit right rotation by 3 mixed with the decoded character, for example a key of 1
          // becomes 32 before the XOR.
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }

      // Interned and cached, so later calls with the same index return the same instance without
      // decoding again.
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }
  }
}
