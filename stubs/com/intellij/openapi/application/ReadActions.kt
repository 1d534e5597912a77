// Stand-in for the IDE platform's constrained read actions (com.intellij.openapi.application).
package com.intellij.openapi.application

import com.intellij.openapi.project.Project

/** A condition a read action waits for. The stand-in's documents are always committed. */
class ReadConstraint private constructor() {
  companion object {
    fun withDocumentsCommitted(project: Project): ReadConstraint = ReadConstraint()
  }
}

/** Runs [action] under the read lock once the [constraints] hold. */
suspend fun <T> constrainedReadAction(vararg constraints: ReadConstraint, action: () -> T): T = action()
