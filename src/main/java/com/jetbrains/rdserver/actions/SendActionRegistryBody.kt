/*
 * Emits a batch of registration models to the async actions model, then sets its promoted-actions
 * property.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.AsyncActionsModel
import com.jetbrains.rd.ide.model.PromotedAction

internal class SendActionRegistryBody(
  private val actionsModel: AsyncActionsModel,
  private val models: List<ActionRegistrationModel>,
  private val promotedActions: List<PromotedAction>
) {
  fun run() {
    actionsModel.registerActions.fire(models)
    // Here set stores the list as the property's current value, while fire above emits the models
    // as one event.
    actionsModel.promotedActions.set(promotedActions)
  }
}
