// Stand-in for the IDE platform's program structure (com.intellij.psi): files and directories of a
// project on the local disk; deleting one deletes it on disk.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files

interface PsiElement {
  val project: Project
  val containingFile: PsiFile?
  fun delete()
}

abstract class PsiFileSystemItem(override val project: Project, val virtualFile: VirtualFile) : PsiElement {
  val name: String get() = virtualFile.name

  override fun equals(other: Any?): Boolean =
    other is PsiFileSystemItem && other.javaClass == javaClass && other.virtualFile == virtualFile

  override fun hashCode(): Int = virtualFile.hashCode()
  override fun toString(): String = "${javaClass.simpleName}:$name"
}

open class PsiFile(project: Project, virtualFile: VirtualFile) : PsiFileSystemItem(project, virtualFile) {
  override val containingFile: PsiFile get() = this
  val containingDirectory: PsiDirectory? get() = virtualFile.parent?.let { PsiDirectory(project, it) }

  /**
   * Deletes straight on disk, with no write action or virtual file system event as the platform's
   * PSI deletion has.
   */
  override fun delete() = Files.delete(virtualFile.path)
}

open class PsiDirectory(project: Project, virtualFile: VirtualFile) : PsiFileSystemItem(project, virtualFile) {
  override val containingFile: PsiFile? get() = null

  override fun delete() {
    Files.walk(virtualFile.path).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
  }
}
