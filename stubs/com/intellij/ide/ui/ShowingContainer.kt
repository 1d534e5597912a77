// Stand-in for the IDE platform's showing container (com.intellij.ide.ui): an off-screen panel that
// holds the components a client shows, one per project (or application).
package com.intellij.ide.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import javax.swing.JPanel

class ShowingContainer : JPanel() {
  companion object {
    @JvmStatic
    fun getInstance(project: Project?): ShowingContainer = (project ?: ApplicationManager.getApplication()).service()
  }
}
