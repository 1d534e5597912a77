/*
 * Checks how ConnectionConfirmer settles the wires of one connection request against the host
 * user's answer. The prompt is replaced by a lambda that counts calls, releases a latch and
 * returns a fixed yes or no. Each helper accepts wires on one confirmer and waits, bounded, for
 * their results. Together the cases cover an active wire winning, a refusal, a timed fallback,
 * late wires, ended confirmers and the guest limit.
 */
package com.jetbrains.rdserver.access

import com.intellij.openapi.ui.Messages
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.connection.ClientInfo
import com.jetbrains.rd.platform.codeWithMe.connection.ClientWire
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectionResult.ACCEPTED
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectionResult.DECLINED
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectionResult.GUEST_LIMIT_REACHED
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectionResult.USER_DECLINED
import com.jetbrains.rd.platform.codeWithMe.connection.WireSession
import com.jetbrains.rdserver.connection.ConfirmationHandler
import com.jetbrains.rdserver.connection.ConnectionRequest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ConnectionConfirmerTest {
  /**
   * Counts host prompts; a count of 1 after several requests shows the later ones were settled
   * without asking.
   */
  private val prompts = AtomicInteger()
  /**
   * Opened by the first prompt, so a test can wait until the answer exists before adding a late
   * wire.
   */
  private val answered = CountDownLatch(1)

  private fun hostUser(yes: Boolean) {
    Messages.hostUser = { _, _ -> prompts.incrementAndGet(); answered.countDown(); yes }
  }

  /**
   * A wire whose session info is built with true; the tests treat it as the active wire, while
   * plain ClientWire(id) is not.
   */
  private fun active(id: String) = ClientWire(id, WireSession(ClientInfo(true)))
  /**
   * Runs on the event thread and waits; the unchecked cast is needed because the result is
   * assigned inside the lambda.
   */
  private fun <T> onEdt(action: () -> T): T {
    var result: T? = null
    application.invokeAndWait { result = action() }
    return result as T
  }

  /**
   * The 10-second bound turns a hang into a failed test rather than a blocked run.
   */
  private fun Future<*>.result() = get(10, TimeUnit.SECONDS)

  /**
   * All wires are accepted before any result is awaited, and results come back in wire order, so
   * the expected lists line up with the wires passed.
   */
  private fun confirm(handler: ConfirmationHandler, name: String, vararg wires: ClientWire): List<Any?> {
    val request = ConnectionRequest("id-$name", name)
    val confirmer = ConnectionConfirmer(handler, request, true)
    return wires.map { confirmer.accept(it, request, null) }.map { it.result() }
  }

  @Test
  fun `the host user's yes accepts the active wire and declines the other`() {
    hostUser(true)
    // One request is prompted once; the inactive w1 is declined and the active w2 accepted.
    assertEquals(listOf(DECLINED, ACCEPTED), confirm(ConfirmationHandler(), "alice", ClientWire("w1"), active("w2")))
    assertEquals(1, prompts.get())
  }

  @Test
  fun `a no declines every wire, without an active wire the first is accepted after the wait`() {
    hostUser(false)
    // A no gives USER_DECLINED to every wire, active or not.
    assertEquals(listOf(USER_DECLINED, USER_DECLINED), confirm(ConfirmationHandler(), "bob", ClientWire("w1"), ClientWire("w2")))
    hostUser(true)
    val start = System.nanoTime()
    assertEquals(listOf(ACCEPTED, DECLINED), confirm(ConfirmationHandler(), "carol", ClientWire("w1"), ClientWire("w2")))
    // With no active wire, w1 is accepted only after a wait of at least about 1.9 seconds.
    assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(1900))
    assertEquals(2, prompts.get())
  }

  @Test
  fun `an active wire arriving after the answer is the one accepted`() {
    hostUser(true)
    val request = ConnectionRequest("c", "dave")
    val confirmer = ConnectionConfirmer(ConfirmationHandler(), request, true)
    val first = confirmer.accept(ClientWire("w1"), request, null)
    // The latch guarantees the yes was already given before w2 arrives.
    answered.await(10, TimeUnit.SECONDS)
    val late = confirmer.accept(active("w2"), request, null)
    assertEquals(listOf(DECLINED, ACCEPTED), listOf(first.result(), late.result()))
  }

  @Test
  fun `a confirmer ended before the answer withdraws its request, freeing the guest limit`() {
    hostUser(true)
    val handler = ConfirmationHandler(maxGuests = 1)
    val request = ConnectionRequest("c1", "erin")
    val confirmer = ConnectionConfirmer(handler, request, true)
    val wire = active("w1")
    assertEquals(ACCEPTED, confirmer.accept(wire, request, null).result())
    val ended = ConnectionConfirmer(handler, ConnectionRequest("c3", "gina"), true)
    // Terminating and then accepting run together on the event thread, so the ended confirmer
    // answers its wire with USER_DECLINED.
    val withdrawn = onEdt { ended.terminate(); ended.accept(active("w3"), ended.request, null) }
    assertEquals(USER_DECLINED, withdrawn.result())
    // The limit of 1 is still held by erin, and the prompt count stays 1, so frank is refused
    // without asking.
    assertEquals(listOf(GUEST_LIMIT_REACHED), confirm(handler, "frank", active("w2")))
    assertEquals(1, prompts.get())

    wire.setState(com.jetbrains.rd.platform.codeWithMe.connection.ClosedWireState)
    // Flushes the event thread so the closed wire releases its guest slot before hank is
    // confirmed.
    onEdt {}
    assertEquals(listOf(ACCEPTED), confirm(handler, "hank", active("w4")))
  }

  @Test
  fun `a confirmer ended while another request's dialog is open is declined unasked, live requests keep their order`() {
    val handler = ConfirmationHandler()
    val asked = java.util.Collections.synchronizedList(ArrayList<String>())
    val later = ArrayList<Future<*>>()
    Messages.hostUser = { _, message ->
      asked += message.substringBefore(' ')
      if (asked.size == 1) {
        // Created while vera's dialog is open; will is ended before its turn, so only xena is
        // asked afterwards.
        val (will, xena) = listOf("will", "xena").map { ConnectionConfirmer(handler, ConnectionRequest("id-$it", it), true) }
        listOf(will, xena).mapTo(later) { it.accept(active("w-${it.remoteName}"), it.request, null) }
        will.terminate()
      }
      true
    }
    assertEquals(listOf(ACCEPTED), confirm(handler, "vera", active("w1")))
    assertEquals(listOf(USER_DECLINED, ACCEPTED), later.map { it.result() })
    // The first word of each prompt message is the requester's name, which records the order in
    // which people were asked.
    assertEquals(listOf("vera", "xena"), asked)
  }
}
