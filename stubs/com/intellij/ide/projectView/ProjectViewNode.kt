// Stand-in for the IDE platform's project view nodes (com.intellij.ide.projectView).
package com.intellij.ide.projectView

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class ProjectViewNode<T>(project: Project, value: T) : AbstractTreeNode<T>(project, value) {
  /** The file the node shows, if any. */
  open val virtualFile: VirtualFile? get() = null
}
