// Stand-in for the protocol's patch engine (com.jetbrains.rd.ide.requests): changes for the client
// are gathered in accumulating sessions, stacked, each giving one patch when closed.
package com.jetbrains.rd.ide.requests

import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchEntry

interface PatchEngine {
  val hasActivePatch: Boolean
  fun openAccumulatingSession(mergeIntoParent: Boolean, reason: String): AutoCloseable
  fun closeCurrentSession(reason: String)
}

class RdPatchEngine : PatchEngine {
  private val sessions = ArrayDeque<ChangeAccumulatingSession>()

  val currentSession: ChangeAccumulatingSession? get() = synchronized(sessions) { sessions.lastOrNull() }

  override val hasActivePatch: Boolean get() = synchronized(sessions) { sessions.isNotEmpty() }

  override fun openAccumulatingSession(mergeIntoParent: Boolean, reason: String): AutoCloseable {
    val session = ChangeAccumulatingSession(reason, mergeIntoParent)
    synchronized(sessions) { sessions.addLast(session) }
    return ChangeAccumulatingSessionToken(this, session)
  }

  override fun closeCurrentSession(reason: String) {
    currentSession?.let { close(it) }
  }

  private fun close(session: ChangeAccumulatingSession) {
    synchronized(sessions) {
      if (!sessions.remove(session)) return
      if (session.mergeIntoParent) sessions.lastOrNull()?.changeScope?.entries?.addAll(session.changeScope.entries)
    }
  }

  /** Where changes made in a session are put, in order. */
  class ChangeScope {
    val entries: MutableList<RdPatchEntry> = ArrayList()

    fun add(entry: RdPatchEntry) {
      entries.add(entry)
    }
  }

  class ChangeAccumulatingSession(val reason: String, val mergeIntoParent: Boolean) {
    val changeScope = ChangeScope()
    val patch: RdPatch get() = RdPatch(changeScope.entries.toList())
  }

  class ChangeAccumulatingSessionToken(private val engine: RdPatchEngine, val session: ChangeAccumulatingSession) : AutoCloseable {
    override fun close() = engine.close(session)
  }
}
