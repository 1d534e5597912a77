package com.jetbrains.rdserver.lux.util

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLuxComponent
import com.jetbrains.rd.ide.model.LxGraphicsConfiguration
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.awt.graphics.LuxGraphicsConfiguration
import com.jetbrains.rdserver.lux.services.LuxHostService
import java.awt.GraphicsConfiguration
import java.awt.Rectangle
import javax.swing.JComponent

/** The graphics configuration the client describes, or null without one. */
fun fromModel(model: LxGraphicsConfiguration?): GraphicsConfiguration? =
  model?.let { LuxGraphicsConfiguration(Rectangle(it.x, it.y, it.width, it.height), it.scale) }

/** Luxifies [delegate] for the client of [session] and gives the control that shows it there. */
fun createDirectTransferComponent(lifetime: Lifetime, session: ClientAppSession, delegate: JComponent, dataContext: JComponent? = null): BeControl {
  val adapter = ClientId.withClientId(session.clientId) {
    LuxHostService.getInstance().luxifyComponent(lifetime, delegate, fosterParent = dataContext)
  }
  return BeLuxComponent(adapter.luxId)
}
