// Stand-in for the IDE platform's hint manager (com.intellij.codeInsight.hint): the hints shown in editors.
package com.intellij.codeInsight.hint

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service

class HintManager {
  /** The stand-in shows no hints, so there is nothing to hide. */
  fun hideAllHints() = Unit

  companion object {
    @JvmStatic
    fun getInstance(): HintManager = ApplicationManager.getApplication().service()
  }
}
