// Stand-in for the IDE platform's settings tree (com.intellij.openapi.options.newEditor).
package com.intellij.openapi.options.newEditor

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project

object SettingsTreeView {
  /** The project a configurable's page belongs to; here the one given. */
  @JvmStatic
  fun prepareProject(project: Project?, configurable: Configurable?): Project? = project
}
