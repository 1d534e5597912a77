// Stand-in for the IDE platform's modality tracker (com.intellij.openapi.application.impl): the showing modal dialogs.
package com.intellij.openapi.application.impl

import java.awt.Dialog
import java.awt.Window

object LaterInvocator {
  @JvmStatic
  fun getCurrentModalEntities(): Array<Any> = Window.getWindows().filter { it is Dialog && it.isModal && it.isShowing }.toTypedArray()
}
