package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientDirectForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort

/**
 * Helper class to filter ports by various criteria.
 */
internal object ForwardedPortsFilter {

  private val logger = Logger.getInstance(ForwardedPortsFilter::class.java)

  /**
   * Filter ports by direction.
   */
  fun List<ForwardedPort>.filterPortsByDirection(
    direction: PortDirectionType,
  ): List<ForwardedPort> = when (direction) {
    PortDirectionType.DIRECT -> filterDirectForwardedPorts()
    PortDirectionType.REVERSED -> filterReverseForwardedPorts()
  }

  /**
   * Filter global and per-client direct forwarded ports.
   */
  fun List<ForwardedPort>.filterDirectForwardedPorts(): List<ForwardedPort> =
    filter {
      isGlobalForwardedPort(it.configuration) || isPerClientDirectForwardedPort(it.configuration)
    }

  /**
   * Filter per-client reverse forwarded ports.
   */
  fun List<ForwardedPort>.filterReverseForwardedPorts(): List<ForwardedPort> =
    filter { isPerClientReversedForwardedPort(it.configuration) }

  /**
   * Filter ports by "target" port number.
   */
  fun filterForwardedPortsByTargetPortNumber(ports: List<ForwardedPort>,
    portDirectionType: PortDirectionType,
    targetPortNumber: Int,
  ): List<ForwardedPort> = when (portDirectionType) {
    PortDirectionType.DIRECT -> ports.filterDirectPortsByTargetPortNumber(targetPortNumber)
    PortDirectionType.REVERSED -> ports.filterReversePortsByTargetPortNumber(targetPortNumber)
  }

  /**
   * Filter ports by "counterpart" port number.
   */
  fun filterForwardedPortsByCounterpartPortNumber(ports: List<ForwardedPort>,
    portDirectionType: PortDirectionType,
    counterpartPortNumber: Int,
  ): List<ForwardedPort> = when (portDirectionType) {
    PortDirectionType.DIRECT -> ports.filterDirectPortsByCounterpartPortNumber(counterpartPortNumber)
    PortDirectionType.REVERSED -> ports.filterReversePortsByCounterpartPortNumber(counterpartPortNumber)
  }

  /**
   * Filter global, per-client direct, and per-client reverse forwarded ports that lead to a target on the backend side.
   */
  fun filterBackendForwardedPorts(ports: List<ForwardedPort>,
    portNumber: Int,
  ): List<ForwardedPort> =
    ports.filterDirectPortsByTargetPortNumber(portNumber) + ports.filterReversePortsByCounterpartPortNumber(portNumber)

  /**
   * Filter global, per-client direct, and per-client reverse forwarded ports that lead to a target on the frontend side.
   */
  fun filterFrontendForwardedPorts(ports: List<ForwardedPort>,
    portNumber: Int,
  ): List<ForwardedPort> =
    ports.filterDirectPortsByCounterpartPortNumber(portNumber) + ports.filterReversePortsByTargetPortNumber(portNumber)

  /**
   * Filter global and per-client direct forwarded ports by target port number.
   */
  private fun List<ForwardedPort>.filterDirectPortsByTargetPortNumber(
    targetPortNumber: Int,
  ): List<ForwardedPort> =
    filter {
      isGlobalForwardedPort(it.configuration) && it.targetPortNumber == targetPortNumber ||
      isPerClientDirectForwardedPort(it.configuration) && it.targetPortNumber == targetPortNumber
    }

  /**
   * Filter global and per-client direct forwarded ports by counterpart port number.
   */
  private fun List<ForwardedPort>.filterDirectPortsByCounterpartPortNumber(
    counterpartPortNumber: Int,
  ): List<ForwardedPort> =
    filter {
      isGlobalForwardedPort(it.configuration) && it.counterpartPortNumber == counterpartPortNumber ||
      isPerClientDirectForwardedPort(it.configuration) && it.counterpartPortNumber == counterpartPortNumber
    }

  /**
   * Filter per-client reverse forwarded ports by target port number.
   */
  private fun List<ForwardedPort>.filterReversePortsByTargetPortNumber(
    targetPortNumber: Int,
  ): List<ForwardedPort> =
    filter { isPerClientReversedForwardedPort(it.configuration) && it.targetPortNumber == targetPortNumber }

  /**
   * Filter per-client reverse forwarded ports by counterpart port number.
   */
  private fun List<ForwardedPort>.filterReversePortsByCounterpartPortNumber(
    counterpartPortNumber: Int,
  ): List<ForwardedPort> =
    filter { isPerClientReversedForwardedPort(it.configuration) && it.counterpartPortNumber == counterpartPortNumber }
}
