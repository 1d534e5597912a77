// Stand-in for the IDE platform's tree nodes (com.intellij.ide.util.treeView): a node of a project's tree holding a value.
package com.intellij.ide.util.treeView

import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable

abstract class AbstractTreeNode<T>(val project: Project, val value: T) : Navigatable
