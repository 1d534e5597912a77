package com.jetbrains.rdserver.portForwarding

object PortForwardingConfiguration {
  /** Port numbers a forwarding may use. */
  val validPortsRange: IntRange = 1..65535
}
