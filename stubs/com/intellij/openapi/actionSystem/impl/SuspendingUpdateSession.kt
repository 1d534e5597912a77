// Stand-in for the IDE platform's action update session (com.intellij.openapi.actionSystem.impl):
// it caches, per action, the presentation it computed and, for a group, the children it expanded.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Presentation
import java.util.concurrent.ConcurrentHashMap

class SuspendingUpdateSession {
  private val caches = ConcurrentHashMap<AnAction, MutableMap<String, Any>>()

  private fun cache(action: AnAction) = caches.getOrPut(action) { ConcurrentHashMap() }

  /** The presentation of [action] in this session: a copy of its template, made once; a group's children are expanded with it. */
  suspend fun presentation(action: AnAction): Presentation {
    val cache = cache(action)
    if (action is ActionGroup) cache.getOrPut(CHILDREN) { action.getChildren().toList() }
    return cache.getOrPut(PRESENTATION) { action.templatePresentation.copy() } as Presentation
  }

  fun visitCaches(visitor: (AnAction, String, Any) -> Unit) {
    for ((action, values) in caches) {
      for ((key, value) in values) visitor(action, key, value)
    }
  }

  companion object {
    private const val PRESENTATION = "presentation"
    private const val CHILDREN = "children"
  }
}
