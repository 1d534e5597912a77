// Stand-in for the IDE platform's "run inspection" intention (com.intellij.codeInspection.actions).
package com.intellij.codeInspection.actions

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/** Runs the inspection [toolName] over the project; the stand-in host has no inspections to run. */
open class RunInspectionIntention(private val toolName: String) : IntentionAction {
  override val text: String get() = "Run inspection '$toolName'"
  override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean = true
  override fun invoke(project: Project, editor: Editor?, file: PsiFile?) = Unit
}
