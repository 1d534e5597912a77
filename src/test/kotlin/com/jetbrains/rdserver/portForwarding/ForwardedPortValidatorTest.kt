/*
 * Checks `validatePort` against a list of forwarded ports, and checks `LsofInfoUtil`'s command
 * runner. A port outside 1..65535 is refused for every configuration. A port already in use on the
 * same side is refused. The same number on the other side is allowed. Exposed ports are only
 * range-checked.
 */
package com.jetbrains.rdserver.portForwarding

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration.Exposed
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration.GlobalForwarding
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration.PerClientDirectForwarding
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration.PerClientReversedForwarding
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult.PortAlreadyForwarded
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult.PortOutOfValidRange
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortValidator.validatePort
import com.jetbrains.rdserver.portForwarding.utils.LsofInfoUtil
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ForwardedPortValidatorTest {
  /**
   * Existing forwards: a global one from 8080 to 18080, and a reversed one from 5005 to 15005.
   */
  private val ports = listOf(ForwardedPort(GlobalForwarding, 8080, 18080), ForwardedPort(PerClientReversedForwarding, 5005, 15005))

  @Test
  fun `a free port is valid`() {
    assertNull(validatePort(ports, ForwardedPort(PerClientDirectForwarding, 9000, 19000)))
  }

  @Test
  fun `ports out of range`() {
    // 0 falls below the range and 70000 above it. The range check applies to Exposed ports too.
    assertEquals(PortOutOfValidRange(0, 1..65535), validatePort(ports, ForwardedPort(GlobalForwarding, 0, 1)))
    assertEquals(PortOutOfValidRange(70000, 1..65535), validatePort(ports, ForwardedPort(PerClientReversedForwarding, 70000, 1)))
    assertEquals(PortOutOfValidRange(70000, 1..65535), validatePort(ports, ForwardedPort(Exposed, 70000, 1)))
  }

  @Test
  fun `already forwarded on the same side`() {
    // direct: backend side = direct targets and reversed counterparts
    assertEquals(PortAlreadyForwarded(8080), validatePort(ports, ForwardedPort(PerClientDirectForwarding, 8080, 1)))
    // Global counts as the direct side, where the reversed forward's counterpart 15005 is already
    // taken.
    assertEquals(PortAlreadyForwarded(15005), validatePort(ports, ForwardedPort(GlobalForwarding, 15005, 1)))
    // 18080 is the global forward's counterpart, on the other side, so a direct forward may use
    // it.
    assertNull(validatePort(ports, ForwardedPort(GlobalForwarding, 18080, 1)))
    // reversed: frontend side = direct counterparts and reversed targets
    assertEquals(PortAlreadyForwarded(18080), validatePort(ports, ForwardedPort(PerClientReversedForwarding, 18080, 1)))
    assertEquals(PortAlreadyForwarded(5005), validatePort(ports, ForwardedPort(PerClientReversedForwarding, 5005, 1)))
    // 8080 is a direct target, on the backend side, so a reversed forward may reuse it.
    assertNull(validatePort(ports, ForwardedPort(PerClientReversedForwarding, 8080, 1)))
    // exposed: range only
    assertNull(validatePort(ports, ForwardedPort(Exposed, 8080, 1)))
  }

  @Test
  fun `command output within a minute, also on a non-zero exit`() {
    // The command's standard output is returned as text.
    assertEquals("42\n", LsofInfoUtil.getOutputInOneMinute("echo 42"))
    // `ls` fails on the missing directory but its output for "/" is still returned. The error text
    // is not in the result.
    assertEquals("/\n", LsofInfoUtil.getOutputInOneMinute("ls -d / /no-such-dir-here"))
  }
}
