/*
 * Tests the backend settings host through the remote settings model. `bindSettings` opens a
 * session that lists configurable infos, and `openPage` creates a page with its content. The
 * client's fire and set calls on the session and the page drive modification checks, apply, cancel
 * and disposal. `created` collects the `TextConfigurable` instances the registered extensions
 * make, in the order the session lists them.
 */
package com.jetbrains.rdserver.options

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.DataManager
import com.intellij.ide.plugins.DynamicPluginListener
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableEP
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.ui.Messages
import com.jetbrains.codeWithMe.model.BeControlConfigurableComponentContent
import com.jetbrains.codeWithMe.model.remoteSettingsModel
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rdserver.core.protocol
import example.ExampleHost
import example.TextConfigurable
import example.bindSettings
import example.openPage
import example.registerConfigurables
import example.waitFor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNotSame
import kotlin.test.assertTrue

class BackendRemoteSettingsHostTest {
  private val host = ExampleHost()
  /**
   * `registerConfigurables` fills `created` as pages are made. The first is "Font size", the
   * second "Strict mode".
   */
  private val created = mutableListOf<TextConfigurable>().also { registerConfigurables(host.lifetime, it) }

  @AfterEach
  fun close() = host.close()

  @Test
  fun `client edits a page and applies it, the page finds the session's settings`() {
    val session = bindSettings(host)
    assertEquals(listOf("Font size", "Strict mode"), session.configurableInfos.map { it.displayName })
    val (page, content) = openPage(session, session.configurableInfos[0].id)
    assertTrue(content.content.value is BeControlConfigurableComponentContent)
    // The page's root pane carries the settings-window flag, which also keeps editors in it from
    // becoming local controls.
    assertEquals(true, SwingUtilities.getRootPane(created[0].panel)?.getClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY))
    // The data context of a component on the page can find the session's `Settings`.
    assertNotNull(DataManager.getInstance().getDataContext(created[0].panel.getComponent(0)).getData(Settings.KEY))
    created[0].edit("14")
    // The modification check is fired before `isModified` is read, since it only turns true after
    // the check runs.
    page.checkIsModified.fire(Unit)
    assertTrue(page.isModified.value)
    page.apply.fire(Unit)
    assertEquals("14", created[0].saved)
  }

  @Test
  fun `apply all reports a configuration error, logs a failure, applies the others, then disposes the pages`() {
    val broken = TextConfigurable("Broken", "x", IllegalStateException("boom"))
    Configurable.APPLICATION_CONFIGURABLE.registerExtension(ConfigurableEP { broken }, host.lifetime.createNestedDisposable())
    val session = bindSettings(host)
    session.configurableInfos.forEach { openPage(session, it.id) }
    // The texts are paired in order: "16" to Font size, "maybe" to Strict mode, "y" to Broken.
    listOf("16", "maybe", "y").zip(created + broken).forEach { (text, page) -> page.edit(text) }
    Messages.shown.clear()
    val errors = Logger.errors.size
    session.apply.fire(Unit)
    assertEquals("16", created[0].saved)
    // Strict mode rejects "maybe" with one message shown under its name. Broken's "boom" is logged
    // as an error, Font size still saves "16", and every page is disposed once.
    assertEquals("Strict mode", Messages.shown.single().first)
    assertTrue("Value must be" in Messages.shown.single().second)
    assertEquals("boom", Logger.errors.drop(errors).single().throwable?.message)
    assertEquals(listOf(1, 1, 1), (created + broken).map { it.disposed })
  }

  @Test
  fun `cancel disposes the opened pages without applying`() {
    val session = bindSettings(host)
    openPage(session, session.configurableInfos[0].id)
    created[0].edit("20")
    session.cancel.fire(Unit)
    // Cancel keeps the saved "12". Only the opened first page is disposed, giving [1, 0].
    assertEquals("12", created[0].saved)
    assertEquals(listOf(1, 0), created.map { it.disposed })
  }

  @Test
  fun `an unknown page logs an error and shows a label`() {
    val session = bindSettings(host)
    val errors = Logger.errors.size
    // An unknown id logs one error, and the page shows a label as its control.
    val (_, content) = openPage(session, "no.such.Configurable")
    assertTrue((content.content.value as BeControlConfigurableComponentContent).control is BeLabel)
    assertEquals(errors + 1, Logger.errors.size)
  }

  @Test
  fun `a guest gets no configurables`() {
    // The guest session gets its own protocol so it can be bound. Its list is empty.
    val guest = ClientAppSession(ClientId("guest"), isController = false).also { it.protocol = Protocol("guest") }
    assertEquals(emptyList(), bindSettings(host, guest).configurableInfos)
  }

  @Test
  fun `a plugin load refreshes the session once the client allows it`() {
    val session = bindSettings(host)
    val plugin = object : IdeaPluginDescriptor { override val name = "p" }
    // Unloading a plugin plans the session's disposal. The session stays until the client sets
    // `canBeDisposed`, and then it is replaced by a new one.
    ApplicationManager.getApplication().messageBus.syncPublisher(DynamicPluginListener.TOPIC).pluginUnloaded(plugin, false)
    waitFor("plannedToDispose") { session.plannedToDispose.value }
    val sessions = host.protocol.remoteSettingsModel.remoteSettingsSessions
    assertEquals(session, sessions.values.single())
    session.canBeDisposed.set(true)
    waitFor("a new session") { sessions.values.single() !== session }
    assertNotSame(session, sessions.values.single())
  }
}
