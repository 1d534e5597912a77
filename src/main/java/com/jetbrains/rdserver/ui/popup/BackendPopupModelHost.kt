package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.model.PopupUiModel
import com.jetbrains.rd.ide.model.popupUiModel
import com.jetbrains.rdserver.core.getProtocol

/** A session's popup model; popups shown for the session live until it is disposed. */
class BackendPopupModelHost(session: ClientAppSession) : Disposable {
  val uiModel: PopupUiModel = session.getProtocol().popupUiModel

  override fun dispose() = Unit

  companion object {
    fun getInstance(session: ClientAppSession): BackendPopupModelHost = session.service()
  }
}
