// Stand-in for rd.platform's tree walks and data-context helpers (com.jetbrains.rd.platform.util).
package com.jetbrains.rd.platform.util

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project

object TreeTraverse {
  /** The nodes below [root], depth first, parents before children, [root] left out; walked lazily. */
  fun <T> descendantsDfs(root: T, children: (T) -> Sequence<T>): Sequence<T> = sequence {
    for (child in children(root)) {
      yield(child)
      yieldAll(descendantsDfs(child, children))
    }
  }

  /** [node] and its ancestors up to the root, as [parent] gives them. */
  fun <T : Any> pathToRoot(node: T, parent: (T) -> T?): Sequence<T> = generateSequence(node, parent)
}

val DataContext.project: Project? get() = getData(DataKey.create<Project>("project"))
