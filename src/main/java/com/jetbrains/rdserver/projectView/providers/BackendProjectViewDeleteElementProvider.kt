/*
 * Deletes whatever PSI elements the data context holds.
 */
package com.jetbrains.rdserver.projectView.providers

import com.intellij.ide.DeleteProvider
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.LangDataKeys

/** Deletes the PSI elements selected in a client's project view. */
object BackendProjectViewDeleteElementProvider : DeleteProvider {
  /**
   * True only when the array is present and holds at least one element.
   */
  override fun canDeleteElement(dataContext: DataContext): Boolean =
    !dataContext.getData(LangDataKeys.PSI_ELEMENT_ARRAY).isNullOrEmpty()

  override fun deleteElement(dataContext: DataContext) {
    // Deletes the elements in array order; a missing array deletes nothing.
    dataContext.getData(LangDataKeys.PSI_ELEMENT_ARRAY)?.forEach { it.delete() }
  }
}
