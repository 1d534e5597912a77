/*
 * Tests RdBalloon, which publishes a balloon to the client through popupUiModel.beBalloons and
 * takes its closing back from there. A JBPopupListener records "shown" and "closed:<isOk>", so
 * each test can check the order of events. The cases cover the point context and the OK result,
 * which balloons are skipped or shown only once, layout updates, closing by removal from the map,
 * and editor, anchor and gutter contexts keyed by the editor's textControlId.
 */
package com.jetbrains.rdserver.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.notification.impl.NotificationsManagerImpl
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.PopupFactoryImpl
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.editors.textControlId
import com.jetbrains.rdserver.ui.popup.RdBalloon
import com.jetbrains.rdserver.ui.popup.settings.RdBalloonSettings
import example.ExampleHost
import java.awt.Point
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class RdBalloonTest {
  private val host = ExampleHost()
  private val balloons = host.protocol.popupUiModel.beBalloons
  private val events = ArrayList<String>()
  /**
   * The target gets a parent panel and sits at (10, 20) in it, so a point (5, 5) inside the target
   * is expected at (15, 25) in the context.
   */
  private val target = JPanel().apply { setBounds(10, 20, 100, 50); JPanel().add(this) }

  private fun balloon(content: JLabel = JLabel("Saved")) = RdBalloon(host.session, RdBalloonSettings(content)).apply {
    addListener(object : JBPopupListener {
      override fun beforeShown(event: LightweightWindowEvent) {
        events.add("shown")
      }

      override fun onClosed(event: LightweightWindowEvent) {
        events.add("closed:${event.isOk}")
      }
    })
  }

  @Test
  fun `shown balloon reaches the client and its OK closes it`() {
    val balloon = balloon()
    balloon.show(RelativePoint(target, Point(5, 5)), Balloon.Position.above)
    val be = balloons.values.single()
    assertEquals("Saved", assertIs<BeLabel>(assertIs<BeBehaviorControl>(be.control).content).text.value)
    assertFalse(balloon.wasFadedOut())
    assertEquals(BePopupPositionPointContext(15, 25, BePopupPosition.Above), be.context.value)
    // The client's OK: the listener should see isOk true, and the entry should be gone with the
    // balloon disposed and faded out.
    be.hideWithResult.fire(true)
    assertEquals(listOf("shown", "closed:true"), events)
    assertTrue(balloons.isEmpty())
    assertTrue(balloon.isDisposed())
    assertTrue(balloon.wasFadedOut())
  }

  @Test
  fun `balloon is shown once, not for flagged content or hidden targets, and closes on removal`() {
    // Content carrying NOTIFICATION_BALLOON_FLAG and a target that is not visible both leave the
    // map empty.
    balloon(JLabel().apply { putClientProperty(NotificationsManagerImpl.NOTIFICATION_BALLOON_FLAG, 1) }).show(RelativePoint(target, Point()), Balloon.Position.below)
    balloon().show(RelativePoint(JPanel().apply { isVisible = false }, Point()), Balloon.Position.below)
    assertTrue(balloons.isEmpty())

    val balloon = balloon()
    balloon.show(RelativePoint(target, Point()), null)
    // A second show of the same balloon adds no second entry.
    balloon.show(RelativePoint(target, Point()), null)
    assertEquals(1, balloons.size)
    var layouts = 0
    balloons.values.single().updateLayout.advise(host.lifetime) { layouts++ }
    // revalidate fires updateLayout once on the client's model.
    balloon.revalidate()
    assertEquals(1, layouts)
    // Removing the entry on the client's side closes the balloon with isOk false and disposes it.
    balloons.clear()
    assertEquals(listOf("shown", "closed:false"), events)
    assertTrue(balloon.isDisposed())
  }

  @Test
  fun `balloons in editors and gutters are placed by the editor's id`() {
    // The editor host is fetched before the editor is created under the session's client id; the
    // test then expects that editor to have a textControlId.
    BackendEditorHost.getInstance(host.session)
    val editor = ClientId.withClientId(host.session.clientId) {
      EditorFactory.getInstance().createEditor(EditorFactory.getInstance().createDocument("a\nb\nc"), host.project)
    } as EditorImpl
    val id = editor.textControlId!!
    // Shows a balloon at the given point in the component with position atRight, reads the context
    // sent last, then hides the balloon again.
    fun contextAt(component: JComponent, point: Point) = balloon().run {
      show(RelativePoint(component, point), Balloon.Position.atRight)
      balloons.values.last().context.value.also { hide() }
    }
    val plain = assertIs<BePopupPositionEditorContext>(contextAt(editor.contentComponent, Point()))
    assertEquals(id to BePopupPosition.Right, plain.textControlId to plain.position)
    // An anchor stored on the editor turns the plain editor context into an anchor context at
    // visual position (1, 2).
    editor.putUserData(PopupFactoryImpl.ANCHOR_POPUP_POSITION, VisualPosition(1, 2))
    assertEquals(BeEditorAnchor(1, 2, false), assertIs<BePopupPositionEditorAnchorContext>(contextAt(editor.contentComponent, Point())).anchor)
    val gutter = assertIs<BePopupPositionEditorGutterContext>(contextAt(object : EditorGutterComponentEx(editor) {}, Point(0, 40)))
    assertEquals(2 to id, gutter.line to gutter.textControlId)
  }
}
