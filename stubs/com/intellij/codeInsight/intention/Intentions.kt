// Stand-in for the IDE platform's intention actions (com.intellij.codeInsight.intention): quick fixes
// and intentions offered at the caret, with their priorities and wrappers.
package com.intellij.codeInsight.intention

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

interface IntentionAction {
  val text: String
  fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean
  fun invoke(project: Project, editor: Editor?, file: PsiFile?)
  fun generatePreview(project: Project, editor: Editor, file: PsiFile): IntentionPreviewInfo = IntentionPreviewInfo.EMPTY
}

/** An action that says how its menu item looks. */
interface CustomizableIntentionAction : IntentionAction {
  val isShowIcon: Boolean
  val isSelectable: Boolean
  val isShowSubmenu: Boolean
  val tooltipText: String?
}

interface IntentionActionDelegate {
  val delegate: IntentionAction

  companion object {
    /** The action under all delegates. */
    fun unwrap(action: IntentionAction): IntentionAction {
      var current = action
      while (current is IntentionActionDelegate) current = current.delegate
      return current
    }
  }
}

interface PriorityAction {
  enum class Priority { TOP, HIGH, NORMAL, LOW, BOTTOM }

  val priority: Priority
}
