// Stand-in for the rd platform's action helpers (com.jetbrains.rd.actions): ids for actions that
// have none registered, and the conversion of presentations and constraints to protocol models.
package com.jetbrains.rd.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Constraints
import com.intellij.openapi.actionSystem.Presentation
import com.jetbrains.rd.ide.model.ActionConstraintModel
import com.jetbrains.rd.ide.model.ActionPresentationModel
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicLong

/** A session's ids for actions without one: stable per action instance, unique in the session. */
class DynamicActionsIdHolder {
  private val ids = WeakHashMap<AnAction, String>()
  private val next = AtomicLong()

  fun getOrCreateId(action: AnAction): String = synchronized(ids) {
    ids.getOrPut(action) { "dynamic-${action.javaClass.simpleName}-${next.incrementAndGet()}" }
  }
}

@Suppress("UNUSED_PARAMETER")
fun Presentation.toModel(action: AnAction): ActionPresentationModel = ActionPresentationModel(text, isEnabled, isVisible)

fun Constraints.toModel(): ActionConstraintModel = ActionConstraintModel(anchor.name, relativeToActionId)
