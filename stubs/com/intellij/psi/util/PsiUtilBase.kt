// Stand-in for the IDE platform's PSI helpers (com.intellij.psi.util.PsiUtilBase).
package com.intellij.psi.util

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile

object PsiUtilBase {
  /** The file shown in [editor], if the editor's document is one of [project]'s files. */
  @JvmStatic
  fun getPsiFileInEditor(editor: Editor, project: Project): PsiFile? =
    if (editor.isDisposed) null else PsiDocumentManager.getInstance(project).getPsiFile(editor.document)
}
