// Stand-in for the protocol's patch engine (com.jetbrains.rd.ide.requests): changes for the client
// are gathered in accumulating sessions, stacked, each giving one patch.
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
    val session = ChangeAccumulatingSession()
    synchronized(sessions) { sessions.addLast(session) }
    return ChangeAccumulatingSessionToken(this, session)
  }

  override fun closeCurrentSession(reason: String) {
    currentSession?.let { close(it) }
  }

  private fun close(session: ChangeAccumulatingSession) {
    synchronized(sessions) { sessions.remove(session) }
  }

  /** Where changes made in a session are put, in order. */
  class ChangeScope {
    val entries: MutableList<RdPatchEntry> = ArrayList()

    fun add(entry: RdPatchEntry) {
      entries.add(entry)
    }
  }

  class ChangeAccumulatingSession {
    val changeScope = ChangeScope()
    val patch: RdPatch get() = RdPatch(changeScope.entries.toList())
  }

  class ChangeAccumulatingSessionToken(private val engine: RdPatchEngine, val session: ChangeAccumulatingSession) : AutoCloseable {
    override fun close() = engine.close(session)
  }
}
