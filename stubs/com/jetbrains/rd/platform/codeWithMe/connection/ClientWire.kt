// Stand-in for the platform's client connections (com.jetbrains.rd.platform.codeWithMe.connection):
// a wire a client connects over, its state, and the answer a wire gets to its connection request.
package com.jetbrains.rd.platform.codeWithMe.connection

import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property

sealed class WireState
object PendingWireState : WireState()
object ActiveWireState : WireState()
object ClosedWireState : WireState()

/** What the client on a wire reports about itself. */
class ClientInfo(val isActive: Boolean)

class WireSession(val info: ClientInfo)

class ClientWire(val id: String, val session: WireSession? = null) {
  private val state = Property<WireState>(PendingWireState)
  val stateFlow: IPropertyView<WireState> get() = state

  fun setState(newState: WireState) {
    state.value = newState
  }
}

enum class ConnectionResult { ACCEPTED, DECLINED, USER_DECLINED, GUEST_LIMIT_REACHED, PASSWORD_REQUIRED }
