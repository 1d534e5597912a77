// Stand-in for the IDE platform's modules (com.intellij.openapi.module): a project's modules, each a
// content root on disk, and the module an element lies in.
package com.intellij.openapi.module

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

class Module(val name: String, val contentRoot: Path) {
  val moduleFilePath: String get() = contentRoot.resolve("$name.iml").toString()
  override fun toString(): String = "Module($name)"
}

/** The host's module list of a project. */
class ModuleManager {
  val modules: MutableList<Module> = CopyOnWriteArrayList()

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ModuleManager = project.service()
  }
}

class ModuleGrouper private constructor(private val project: Project) {
  val allModules: List<Module> get() = ModuleManager.getInstance(project).modules

  companion object {
    @JvmStatic
    fun instanceFor(project: Project): ModuleGrouper = ModuleGrouper(project)
  }
}

object ModuleUtilCore {
  /** The module whose content root holds [element]'s file, the innermost if nested. */
  @JvmStatic
  fun findModuleForPsiElement(element: PsiElement): Module? {
    val path = ((element as? PsiFileSystemItem) ?: element.containingFile)?.virtualFile?.path ?: return null
    return ModuleManager.getInstance(element.project).modules
      .filter { path.startsWith(it.contentRoot) }
      .maxByOrNull { it.contentRoot.nameCount }
  }
}
