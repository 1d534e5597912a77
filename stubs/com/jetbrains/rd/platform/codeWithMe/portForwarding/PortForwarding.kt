// Stand-in for the rd platform's port forwarding API (com.jetbrains.rd.platform.codeWithMe.portForwarding):
// a forwarded port, its kind, and the results of checking a new one.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

/** How a port is forwarded: to all clients, per client either way, or exposed by a URL. */
sealed class PortConfiguration {
  object GlobalForwarding : PortConfiguration()
  object PerClientDirectForwarding : PortConfiguration()
  object PerClientReversedForwarding : PortConfiguration()
  object Exposed : PortConfiguration()
}

/** A port: [targetPortNumber] on the side it leads to, [counterpartPortNumber] on the other. */
data class ForwardedPort(val configuration: PortConfiguration, val targetPortNumber: Int, val counterpartPortNumber: Int)

enum class PortDirectionType { DIRECT, REVERSED }

sealed class PortForwardingResult {
  data class PortOutOfValidRange(val portNumber: Int, val validRange: IntRange) : PortForwardingResult()
  data class PortAlreadyForwarded(val portNumber: Int) : PortForwardingResult()
  data class CyclicForwardingError(val portNumber: Int) : PortForwardingResult()
}

fun isGlobalForwardedPort(configuration: PortConfiguration): Boolean = configuration is PortConfiguration.GlobalForwarding
fun isPerClientDirectForwardedPort(configuration: PortConfiguration): Boolean = configuration is PortConfiguration.PerClientDirectForwarding
fun isPerClientReversedForwardedPort(configuration: PortConfiguration): Boolean = configuration is PortConfiguration.PerClientReversedForwarding
fun isExposedPort(configuration: PortConfiguration): Boolean = configuration is PortConfiguration.Exposed
