// Stand-in for the IDE platform's client sessions (com.intellij.openapi.client): one per connected
// client, at application level and per open project, each holding its own services.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList

open class ClientAppSession(val clientId: ClientId, val isController: Boolean = true) :
  ComponentManagerImpl(), UserDataHolder by UserDataHolderBase() {
  val projectSessions: MutableList<ClientProjectSession> = CopyOnWriteArrayList()

  @Volatile
  var isDisposed: Boolean = false
    private set

  /** Opens this client's session of [project]. */
  fun openProject(project: Project): ClientProjectSession =
    ClientProjectSession(project, this).also { projectSessions.add(it) }

  override fun dispose() {
    isDisposed = true
    projectSessions.forEach { Disposer.dispose(it) }
  }

  override fun toString(): String = "ClientAppSession(${clientId.value})"
}

open class ClientProjectSession(val project: Project, val appSession: ClientAppSession) :
  ComponentManagerImpl(), UserDataHolder by UserDataHolderBase() {
  val clientId: ClientId get() = appSession.clientId
  val isController: Boolean get() = appSession.isController
  val isDisposed: Boolean get() = appSession.isDisposed

  override fun toString(): String = "ClientProjectSession(${clientId.value}, ${project.name})"
}
