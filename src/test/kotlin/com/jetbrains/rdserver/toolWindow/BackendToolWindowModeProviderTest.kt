/*
 * Checks how getBackendToolWindowMode picks a mode for a tool window id and a session. The sources
 * it tests are a registered ToolWindowViewModelExtractor, ToolWindowExtractorEP entries, a
 * ViewModelToolWindowFactory and a forced rule, with defaults that differ between the host's own
 * session and a guest. Each test registers its extensions against a disposable nested in the
 * host's lifetime, so they go away when close() shuts the host down. JUnit 5 makes a new instance
 * for each test here, so every test starts with a fresh host, guest and disposable.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.wm.ToolWindowEP
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorEP
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode.DISABLE
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode.FALLBACK
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode.MIRROR
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode.PER_CLIENT
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode.PROJECTOR_STEALING
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode.UNSUPPORTED
import com.intellij.ui.viewModel.extraction.ToolWindowViewModelExtractor
import com.intellij.ui.viewModel.extraction.ViewModelToolWindowFactory
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider.getBackendToolWindowMode
import example.ExampleHost
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class BackendToolWindowModeProviderTest {
  private val host = ExampleHost()
  private val disposable = host.lifetime.createNestedDisposable()
  /**
   * A non-controller session on the host's project; the tests use it as the guest side, whose
   * defaults differ from those of host.projectSession.
   */
  private val guest = ClientAppSession(ClientId("guest"), isController = false).openProject(host.project)

  @AfterEach
  fun close() {
    // Clears the value the forced-rule test sets, so it cannot leak into later tests.
    Registry.setValue("", null)
    host.close()
  }

  @Test
  fun `an extractor gives the mode of its tool window`() {
    ToolWindowViewModelExtractor.EP_NAME.registerExtension(object : ToolWindowViewModelExtractor {
      override fun accepts(toolWindowId: String) = toolWindowId == "Notes"
      override fun getMode() = MIRROR
    }, disposable)
    assertEquals(MIRROR, getBackendToolWindowMode("Notes", host.projectSession))
    // No extractor accepts "Other", so the host session falls back to PROJECTOR_STEALING.
    assertEquals(PROJECTOR_STEALING, getBackendToolWindowMode("Other", host.projectSession))
  }

  @Test
  fun `extension point, factory and defaults by client kind`() {
    ToolWindowExtractorEP.EP_NAME.registerExtension(ToolWindowExtractorEP("Tasks", FALLBACK), disposable)
    ToolWindowExtractorEP.EP_NAME.registerExtension(ToolWindowExtractorEP("Legacy", UNSUPPORTED), disposable)
    ToolWindowEP.EP_NAME.registerExtension(ToolWindowEP("Preview", object : ViewModelToolWindowFactory {}), disposable)
    assertEquals(FALLBACK, getBackendToolWindowMode("Tasks", guest))
    // Preview has no ToolWindowExtractorEP entry, but its factory is a ViewModelToolWindowFactory,
    // which the test expects to mean PER_CLIENT for a guest.
    assertEquals(PER_CLIENT, getBackendToolWindowMode("Preview", guest))
    assertEquals(UNSUPPORTED, getBackendToolWindowMode("Other", guest))
    assertEquals(UNSUPPORTED, getBackendToolWindowMode("Legacy", guest))
    // The same Legacy entry gives UNSUPPORTED for the guest, but for the host's session the test
    // expects DISABLE; a null id gives DISABLE as well.
    assertEquals(DISABLE, getBackendToolWindowMode("Legacy", host.projectSession))
    assertEquals(DISABLE, getBackendToolWindowMode(null, guest))
  }

  @Test
  fun `a forced rule wins over the extension point`() {
    ToolWindowExtractorEP.EP_NAME.registerExtension(ToolWindowExtractorEP("Tasks", FALLBACK), disposable)
    // The rule text holds an entry without '=', an unknown mode and stray spaces; the test expects
    // none of these to stop the valid Tasks=MIRROR from overriding the FALLBACK entry registered
    // above.
    Registry.setValue("", "bad; Tasks = NO_SUCH ;Tasks=MIRROR")
    assertEquals(MIRROR, getBackendToolWindowMode("Tasks", guest))
  }

  @Test
  fun `hidden ids and keys give no safe tool window and an empty list`() {
    assertFalse(BackendToolWindowModeProvider.isSafeToolWindow("Notes"))
    assertEquals("", BackendToolWindowModeProvider.getSupportedToolWindowsList())
  }
}
