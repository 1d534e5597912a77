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
  private var prompting = false

  fun askForConfirmationIfNeeded(
    connectionId: String,
    request: ConnectionRequest,
    token: ConnectionToken?,
    state: CompletableFuture<ConnectionState>,
  ) {
    if (state.isDone) return
    synchronized(queue) { queue.addLast(Request(connectionId, request, state)) }
    application.invokeLater { promptNext() }
  }

  /** The confirmer has ended: its requests still waiting are rejected, and the next request is asked. */
  fun askForConfirmationNow(confirmer: ConnectionConfirmer) {
    val dropped = synchronized(queue) {
      confirmed.remove(confirmer.connectionId)
      queue.filter { it.connectionId == confirmer.connectionId }.also { queue.removeAll(it) }
    }
    dropped.forEach { it.state.complete(ConnectionState.REJECTED) }
    promptNext()
  }

  private fun promptNext() {
    if (prompting) return
    val next = synchronized(queue) { queue.removeFirstOrNull() } ?: return
    if (next.state.isDone) return promptNext()
    if (maxGuests != null && synchronized(queue) { confirmed.size >= maxGuests }) {
      next.state.complete(ConnectionState.USER_LIMIT_EXCEEDED)
      return promptNext()
    }
    prompting = true
    val answer = try {
      Messages.showYesNoDialog(null, "${next.request.remoteName} asks to join. Allow?", "Incoming Connection", Messages.getQuestionIcon())
    } finally {
      prompting = false
    }
    if (answer == Messages.YES) {
      synchronized(queue) { confirmed.add(next.connectionId) }
      next.state.complete(ConnectionState.CONFIRMED)
    } else {
      next.state.complete(ConnectionState.REJECTED)
    }
    promptNext()
  }
}
