// Stand-in for the IDE platform's project (com.intellij.openapi.project): a named container of services.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase

open class Project(val name: String) : ComponentManagerImpl(), UserDataHolder by UserDataHolderBase() {
  var isDisposed: Boolean = false
    private set

  override fun dispose() {
    isDisposed = true
  }

  override fun toString(): String = "Project($name)"
}
