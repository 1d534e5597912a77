// Stand-in for the rd protocol's action models (com.jetbrains.rd.ide.model): what the backend
// tells the client about actions, their presentations, groups and timestamps.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Signal

data class ActionRegistrationModel(val id: String, val text: String?)

class PromotedAction

data class ActionPresentationModel(val text: String?, val enabled: Boolean, val visible: Boolean)

data class ActionIdAndPresentationModel(val id: String, val presentation: ActionPresentationModel)

data class ActionConstraintModel(val anchor: String, val relativeToActionId: String?)

data class GroupIdAndChildrenModel(
  val id: String,
  val children: List<ActionRegistrationModel>,
  val constraints: List<ActionConstraintModel?>
)

class ActionTimestampSetModel

class AsyncActionsModel {
  val registerActions = Signal<List<ActionRegistrationModel>>()
  val promotedActions = OptProperty<List<PromotedAction>>()
}

val IProtocol.asyncActionsModel: AsyncActionsModel get() = getOrCreateExtension(AsyncActionsModel::class) { AsyncActionsModel() }
