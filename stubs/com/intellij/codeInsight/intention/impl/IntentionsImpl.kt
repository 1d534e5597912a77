// Stand-in for the IDE platform's intention machinery (com.intellij.codeInsight.intention.impl): the
// actions gathered at the caret by kind, and the handler that runs the chosen one.
package com.intellij.codeInsight.intention.impl

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.actionSystem.ShortcutProvider
import com.intellij.openapi.actionSystem.ShortcutSet
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Iconable
import com.intellij.psi.PsiFile
import javax.swing.Icon

/** An action with its option actions (shown in its submenu) and the offset it fixes. */
class IntentionActionWithTextCaching(val action: IntentionAction, val optionActions: List<IntentionAction> = emptyList(), val fixOffset: Int = -1) {
  companion object {
    fun getShortcutSet(action: IntentionAction): ShortcutSet? = (action as? ShortcutProvider)?.shortcut
  }
}

class CachedIntentions {
  val errorFixes: MutableSet<IntentionActionWithTextCaching> = LinkedHashSet()
  val inspectionFixes: MutableSet<IntentionActionWithTextCaching> = LinkedHashSet()
  val intentions: MutableSet<IntentionActionWithTextCaching> = LinkedHashSet()
  val gutters: MutableSet<IntentionActionWithTextCaching> = LinkedHashSet()
  val notifications: MutableSet<IntentionActionWithTextCaching> = LinkedHashSet()

  fun getAllActions(): List<IntentionActionWithTextCaching> = (errorFixes + inspectionFixes + intentions + gutters + notifications).toList()

  fun getIcon(action: IntentionActionWithTextCaching): Icon? = (action.action as? Iconable)?.getIcon(0)
}

object ShowIntentionActionsHandler {
  /** Runs [action] in [file] if it is available there; tells whether it ran. */
  fun chooseActionAndInvoke(file: PsiFile, editor: Editor?, action: IntentionAction, text: String): Boolean {
    val project = file.project
    if (!action.isAvailable(project, editor, file)) return false
    action.invoke(project, editor, file)
    return true
  }
}
