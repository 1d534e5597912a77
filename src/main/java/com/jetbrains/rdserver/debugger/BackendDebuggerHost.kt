package com.jetbrains.rdserver.debugger

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.util.registry.Registry

object BackendDebuggerHost {
  private const val USE_LUX_DEBUGGER_KEY = "rdserver.debugger.lux"

  /** Whether the client of [session] is shown the host's debugger through lux. */
  @Suppress("UNUSED_PARAMETER")
  fun useLuxDebugger(session: ClientAppSession): Boolean = Registry.`is`(USE_LUX_DEBUGGER_KEY)
}
