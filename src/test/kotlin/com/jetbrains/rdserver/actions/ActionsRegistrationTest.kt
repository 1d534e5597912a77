/*
 * Tests how BackendActionsRegistrationHost sends actions to the client's AsyncActionsModel. Each
 * test starts from a fresh Application and host, and every registerActions batch is queued as
 * received. A whole-registry send is checked by action ids, a presentation change by the single
 * re-registered model, and dumpUpdateSessionCaches by its return value and the errors it logs.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.AsyncActionsModel
import example.ExampleAction
import example.ExampleHost
import java.beans.PropertyChangeEvent
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ActionsRegistrationTest {
  private lateinit var host: ExampleHost
  private val actionManager get() = ActionManager.getInstance()
  private val registrationHost get() = host.session.service<BackendActionsRegistrationHost>()
  private val model = AsyncActionsModel()
  /**
   * Holds each batch pushed to registerActions so a test can take the batches in order.
   */
  private val received = LinkedBlockingQueue<List<ActionRegistrationModel>>()

  @BeforeTest
  fun setUp() {
    // A new Application per test keeps actions registered in one test out of the next.
    ApplicationManager.setApplication(Application())
    host = ExampleHost()
    model.registerActions.advise(host.lifetime) { received.add(it) }
    // Errors are cleared so the dump tests see only what they themselves logged.
    Logger.errors.clear()
  }

  @AfterTest
  fun tearDown() = host.close()

  /**
   * Waits up to 5 seconds for a batch; a timeout fails through the non-null assertion.
   */
  private fun next() = received.poll(5, TimeUnit.SECONDS)!!.map { it.id }

  @Test
  fun `the client receives the registry and the promoted actions`() {
    actionManager.registerAction("A.Open", ExampleAction("Open"))
    actionManager.registerAction("A.Save", ExampleAction("Save"))
    runBlocking { registrationHost.sendActionRegistry(model) }
    assertEquals(setOf("A.Open", "A.Save"), next().toSet())
    assertEquals(emptyList(), model.promotedActions.value)
  }

  @Test
  fun `changes re-register one action, new actions the whole registry`() {
    val save = ExampleAction("Save")
    actionManager.registerAction("A.Open", ExampleAction("Open"))
    actionManager.registerAction("A.Save", save)
    runBlocking { registrationHost.sendActionRegistry(model) }
    next()
    save.templatePresentation.text = "Save All"
    // Polled without waiting, so a text change must be sent before the setter returns, as one
    // model that carries the new text.
    assertEquals(listOf(ActionRegistrationModel("A.Save", "Save All")), received.poll())
    // an action without an id fires nothing
    val loose = ExampleAction("Loose")
    // A listener built directly on an action that was never registered has no id, and its change
    // event must push nothing.
    ActionChangeListener(registrationHost, loose, BackendActionConverter.Options(), model)
      .propertyChange(PropertyChangeEvent(loose.templatePresentation, "text", null, "x"))
    assertTrue(received.isEmpty())
    actionManager.registerAction("A.Close", ExampleAction("Close"))
    // Registering a new action resends the whole registry, so the batch holds all three ids.
    assertEquals(setOf("A.Open", "A.Save", "A.Close"), next().toSet())
  }

  /**
   * Presents a Tools group holding one unregistered action, then dumps the session caches against
   * target.
   */
  private fun dump(target: com.intellij.openapi.actionSystem.ActionGroup?) = runBlocking {
    val group = DefaultActionGroup("Tools").also { it.add(ExampleAction("Open")) }
    val updateSession = SuspendingUpdateSession().also { it.presentation(group) }
    dumpUpdateSessionCaches(updateSession, host.session, registrationHost.converter, BackendActionConverter.Options(), target)
  }

  @Test
  fun `a dump without a target group gives an empty triple and logs nothing`() {
    assertEquals(Triple(emptyList(), emptyList(), emptyList()), dump(null))
    assertTrue(Logger.errors.isEmpty())
  }

  @Test
  fun `a target group with nothing dumped is logged by class and id`() {
    val registered = DefaultActionGroup("Tools")
    actionManager.registerAction("A.Tools", registered)
    dump(registered)
    // The composite wrapper is logged under its own class and its composite id, not under the
    // group it wraps.
    dump(CompositeIdWrapperGroup("composite-7", listOf(registered)))
    val messages = Logger.errors.map { it.message }
    assertEquals(2, messages.size)
    assertTrue(DefaultActionGroup::class.java.name in messages[0] && "A.Tools" in messages[0], messages[0])
    assertTrue(CompositeIdWrapperGroup::class.java.name in messages[1] && "composite-7" in messages[1], messages[1])
  }
}
