// Stand-in for the IDE platform's extension point names (com.intellij.openapi.extensions).
package com.intellij.openapi.extensions

class ExtensionPointName<T : Any>(val name: String) {
  // Extensions are kept per instance: the names of the project's points are hidden strings.
  private val extensions = java.util.concurrent.CopyOnWriteArrayList<T>()

  val extensionList: List<T> get() = extensions

  /** The first extension matching [predicate]; one that throws is skipped. */
  fun findFirstSafe(predicate: (T) -> Boolean): T? = extensions.firstOrNull { runCatching { predicate(it) }.getOrDefault(false) }

  /** Registers [extension] until [parentDisposable] is disposed, as the host does for a loaded plugin. */
  fun registerExtension(extension: T, parentDisposable: com.intellij.openapi.Disposable) {
    extensions.add(extension)
    com.intellij.openapi.util.Disposer.register(parentDisposable) { extensions.remove(extension) }
  }
}
