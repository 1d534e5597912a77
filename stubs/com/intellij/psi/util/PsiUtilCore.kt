// Stand-in for the IDE platform's PSI helpers (com.intellij.psi.util.PsiUtilCore).
package com.intellij.psi.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import java.nio.file.Files

object PsiUtilCore {
  /** The PSI of an existing [file]: a directory or a file. */
  @JvmStatic
  fun findFileSystemItem(project: Project, file: VirtualFile?): PsiFileSystemItem? = when {
    file == null || !Files.exists(file.path) -> null
    file.isDirectory -> PsiDirectory(project, file)
    else -> PsiFile(project, file)
  }
}
