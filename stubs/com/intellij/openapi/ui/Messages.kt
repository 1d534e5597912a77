// Stand-in for the IDE platform's message dialogs (com.intellij.openapi.ui.Messages): no window is
// shown; the host user is played by [Messages.hostUser], which the example or test sets.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import javax.swing.Icon
import javax.swing.UIManager

object Messages {
  const val YES = 0
  const val NO = 1

  /** The host user: given a dialog's title and message, answers yes (true) or no (false). */
  @Volatile
  var hostUser: ((title: String, message: String) -> Boolean)? = null

  /** Message dialogs shown to the host user, as (title, message). */
  val shown: MutableList<Pair<String, String>> = java.util.Collections.synchronizedList(ArrayList())

  @JvmStatic
  fun getErrorIcon(): Icon? = UIManager.getIcon("OptionPane.errorIcon")

  @JvmStatic
  fun getQuestionIcon(): Icon? = UIManager.getIcon("OptionPane.questionIcon")

  @JvmStatic
  fun showMessageDialog(project: Project?, message: String, title: String, icon: Icon?) {
    shown.add(title to message)
  }

  @JvmStatic
  fun showYesNoDialog(project: Project?, message: String, title: String, icon: Icon?): Int {
    val user = hostUser ?: throw IllegalStateException("No host user to answer: $title")
    return if (user(title, message)) YES else NO
  }
}
