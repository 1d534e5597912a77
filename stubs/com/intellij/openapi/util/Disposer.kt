// Stand-in for the IDE platform's Disposer (com.intellij.openapi.util): children are disposed
// before their parent, each once.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val disposed = Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

  @JvmStatic
  fun newDisposable(): Disposable = object : Disposable {
    override fun dispose() {}
  }

  @JvmStatic
  fun register(parent: Disposable, child: Disposable) {
    val parentGone = synchronized(this) {
      if (parent in disposed) true else {
        children.getOrPut(parent) { ArrayList() }.add(child)
        false
      }
    }
    // A child registered to an already disposed parent is disposed at once here, where the
    // platform's Disposer throws instead.
    if (parentGone) dispose(child)
  }

  @JvmStatic
  fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }

  @JvmStatic
  fun dispose(disposable: Disposable) {
    val toDispose = synchronized(this) {
      if (!disposed.add(disposable)) return
      children.remove(disposable).orEmpty()
    }
    for (child in toDispose.asReversed()) dispose(child)
    disposable.dispose()
  }
}
