package com.jetbrains.rdserver.ui.feelLuckUi

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service

/** Marks the UI interaction that runs in a block, so that what the block shows can be told apart. */
class BackendFeelLuckyUiHelper {
  @Volatile
  var currentMarker: Any? = null
    private set

  fun <T> executeWithUiInteractionMarker(token: Any, block: () -> T): T {
    val previous = currentMarker
    currentMarker = token
    try {
      return block()
    }
    finally {
      currentMarker = previous
    }
  }

  companion object {
    fun getInstance(session: ClientAppSession): BackendFeelLuckyUiHelper = session.service()
  }
}
