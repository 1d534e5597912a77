package com.jetbrains.rdserver.lux

import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.ide.model.luxModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.services.LuxHostConnection
import com.jetbrains.rdserver.lux.services.LuxHostService
import example.ExampleHost
import javax.swing.SwingUtilities
import org.junit.jupiter.api.AfterEach

/** Runs [block] on the event thread, rethrowing what it throws. */
fun edt(block: () -> Unit) {
  var error: Throwable? = null
  SwingUtilities.invokeAndWait { try { block() } catch (t: Throwable) { error = t } }
  error?.let { throw it }
}

/** A controller session with its lux connection; everything made on [lifetime] ends after each test. */
abstract class LuxFixture {
  val host = ExampleHost()
  val lifetime = LifetimeDefinition(host.lifetime)
  val service = LuxHostService.getInstance()

  fun connect() = LuxHostConnection(host.lifetime, host.session)
  fun modelOf(adapter: LuxComponentAdapter): LxPanel = host.protocol.luxModel.panels[adapter.luxId]!!

  @AfterEach
  fun close() = edt { host.close() }
}
