/*
 * Identifies one intention action as a data value, so markers with equal class name and text
 * compare equal.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.IntentionActionDelegate

/** Marks the UI interaction of running one intention action. */
data class IntentionActionFeelLuckyUiMarker(val actionClass: String, val text: String) {
  companion object {
    /**
     * The class name is taken after unwrapping a delegate; the text comes from the action as
     * passed.
     */
    fun createToken(action: IntentionAction): IntentionActionFeelLuckyUiMarker =
      IntentionActionFeelLuckyUiMarker(IntentionActionDelegate.unwrap(action).javaClass.name, action.text)
  }
}
