// Stand-in for the IDE platform's dumb mode (com.intellij.openapi.project): while indexes are built,
// only dumb-aware actions may run.
package com.intellij.openapi.project

import com.intellij.openapi.components.service

interface DumbAware

class DumbService {
  @Volatile
  var isDumb: Boolean = false

  fun isUsableInCurrentContext(action: Any?): Boolean = !isDumb || action is DumbAware

  companion object {
    @JvmStatic
    fun getInstance(project: Project): DumbService = project.service()
  }
}
