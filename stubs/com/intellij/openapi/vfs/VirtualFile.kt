// Stand-in for the IDE platform's virtual file system (com.intellij.openapi.vfs): a file on the local disk.
package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.Path

data class VirtualFile(val path: Path) {
  val name: String get() = path.fileName.toString()
  val isDirectory: Boolean get() = Files.isDirectory(path)
  val parent: VirtualFile? get() = path.parent?.let { VirtualFile(it) }
}
