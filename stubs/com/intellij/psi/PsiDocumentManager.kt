// Stand-in for the IDE platform's PSI document manager (com.intellij.psi): the file of each document
// the host opened from one.
package com.intellij.psi

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import java.util.WeakHashMap

class PsiDocumentManager(private val project: Project) {
  private val files = WeakHashMap<Document, PsiFile>()

  /** Records that [document] holds the text of [file], as opening the file does. */
  fun documentOpened(document: Document, file: PsiFile) = synchronized(files) { files[document] = file }

  fun getPsiFile(document: Document): PsiFile? = synchronized(files) { files[document] }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiDocumentManager = project.service()
  }
}
