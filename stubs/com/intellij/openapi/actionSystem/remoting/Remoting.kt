// Stand-in for the IDE platform's remote action behaviour (com.intellij.openapi.actionSystem.remoting).
package com.intellij.openapi.actionSystem.remoting

enum class ActionRemoteBehavior { FrontendOnly }

interface ActionRemoteBehaviorSpecification {
  val behavior: ActionRemoteBehavior?
}

/** An action the frontend and backend share under one id. */
interface ActionWithMergeId {
  val mergeId: String
}
