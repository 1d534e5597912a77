package com.jetbrains.rdserver.lux.services

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.ide.model.luxModel
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.adapter.LuxGraphicsAdapter

/**
 * The lux link to the client of [session] for the [lifetime] of its connection. The controller's
 * connection is the one windows are bound to.
 */
class LuxHostConnection(val lifetime: Lifetime, val session: ClientAppSession) {
  fun isControllerConnection(): Boolean = session.isController

  /** Shows the [adapter]'s panel to the client while [lifetime] lives, and gives the renderer to draw it with. */
  fun bindAdapter(lifetime: Lifetime, adapter: LuxComponentAdapter, model: LxPanel): LuxGraphicsAdapter {
    session.protocol.luxModel.panels.addUnique(lifetime, adapter.luxId, model)
    return LuxGraphicsAdapter(this, adapter.window)
  }

  fun removeImages(items: List<Long>) = session.protocol.luxModel.removedImages.fire(items)

  init {
    if (isControllerConnection()) {
      controllerInstance = this
      lifetime.onTermination { if (controllerInstance === this) controllerInstance = null }
    }
    LuxHostService.getInstance().attachConnection(this)
  }

  companion object {
    @Volatile
    var controllerInstance: LuxHostConnection? = null
      private set
  }
}
