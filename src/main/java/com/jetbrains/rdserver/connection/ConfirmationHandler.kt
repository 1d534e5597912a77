package com.jetbrains.rdserver.connection

import com.intellij.openapi.ui.Messages
import com.intellij.util.application
import com.jetbrains.codeWithMe.auth.ConnectionToken
import com.jetbrains.rdserver.access.ConnectionConfirmer
import com.jetbrains.rdserver.access.ConnectionState
import java.util.concurrent.CompletableFuture

/**
 * Asks the host user to confirm incoming connections, one prompt at a time, in the order asked.
 * With [maxGuests], a request beyond that many confirmed connections gets [ConnectionState.USER_LIMIT_EXCEEDED].
 */
class ConfirmationHandler(private val maxGuests: Int? = null) {
  private class Request(val connectionId: String, val request: ConnectionRequest, val state: CompletableFuture<ConnectionState>)

  private val queue = ArrayDeque<Request>()
  private val confirmed = HashSet<String>()
  /** A prompt is open or the next one is queued on the UI thread. */
  private var prompting = false

  fun askForConfirmationIfNeeded(
    connectionId: String,
    request: ConnectionRequest,
    token: ConnectionToken?,
    state: CompletableFuture<ConnectionState>,
  ) {
    if (state.isDone) return
    val idle = synchronized(queue) { queue.addLast(Request(connectionId, request, state)); !prompting.also { prompting = true } }
    if (idle) application.invokeLater { promptNext() }
  }

  /** The confirmer has ended: its requests still waiting are rejected. */
  fun askForConfirmationNow(confirmer: ConnectionConfirmer) {
    val dropped = synchronized(queue) {
      confirmed.remove(confirmer.connectionId)
      queue.filter { it.connectionId == confirmer.connectionId }.also { queue.removeAll(it) }
    }
    dropped.forEach { it.state.complete(ConnectionState.REJECTED) }
  }

  private fun promptNext() {
    val next = synchronized(queue) { queue.removeFirstOrNull().also { prompting = it != null } } ?: return
    if (next.state.isDone) return promptNext()
    if (maxGuests != null && synchronized(queue) { confirmed.size >= maxGuests }) {
      next.state.complete(ConnectionState.USER_LIMIT_EXCEEDED)
      return promptNext()
    }
    val answer = try {
      Messages.showYesNoDialog(null, "${next.request.remoteName} asks to join. Allow?", "Incoming Connection", Messages.getQuestionIcon())
    } finally {
      // The next prompt waits its turn, after the ends of confirmers queued while this one was open
      application.invokeLater { promptNext() }
    }
    if (answer == Messages.YES) {
      synchronized(queue) { confirmed.add(next.connectionId) }
      next.state.complete(ConnectionState.CONFIRMED)
    } else {
      next.state.complete(ConnectionState.REJECTED)
    }
  }
}
