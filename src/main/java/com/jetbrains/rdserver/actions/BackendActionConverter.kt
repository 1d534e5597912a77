/*
 * Builds the model a client registers an action by: the id comes from the action manager,
 * otherwise from the action's merge id, and is paired with the template text; an action with
 * neither gives null.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.remoting.ActionWithMergeId
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.ActionRegistrationModel

/** Turns an action into the model the client registers it by. */
class BackendActionConverter(private val session: ClientAppSession) {
  class Options

  fun createModel(action: AnAction, options: Options): ActionRegistrationModel? {
    // Example: an unregistered action whose mergeId is 'x' gives a model with id 'x'; an
    // unregistered action that is not an ActionWithMergeId gives null.
    val id = BackendActionIdProvider.getId(action, session) ?: (action as? ActionWithMergeId)?.mergeId ?: return null
    return ActionRegistrationModel(id, action.templatePresentation.text)
  }
}

object BackendActionIdProvider {
  @Suppress("UNUSED_PARAMETER")
  fun getId(action: AnAction, session: ClientAppSession): String? = ActionManager.getInstance().getId(action)
}
