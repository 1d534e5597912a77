// Stand-in for the IDE platform's disposables (com.intellij.openapi): a parent-child disposal tree.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
