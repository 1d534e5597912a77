/*
 * Tests BackendCefMessageRouter and BackendDefaultCefResourceHandler. Queries go through an
 * EchoHandler whose request prefixes give fixed outcomes: echo reverses the text, fail fails with
 * code 42, hold waits until cancelled, and anything else is not consumed. Separate tests fetch
 * requests from a local page server, a closed port, a bad URL and a temporary file.
 */
package com.jetbrains.rdserver.cef

import com.jetbrains.rd.ide.model.RdCefQueryFailure
import com.jetbrains.rd.ide.model.RdCefQuerySuccess
import example.EchoHandler
import example.cefQuery
import example.fetch
import example.startPageServer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.cef.browser.CefBrowser
import org.cef.network.CefPostData
import org.cef.network.CefPostDataElement
import org.cef.network.CefRequest
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class CefTest {
  private val browser = CefBrowser(1)
  private val router = BackendCefMessageRouter(null)
  private val handler = EchoHandler().also { router.addHandler(it, false) }

  @Test
  fun `a query is answered by its handler`() = runBlocking {
    // echo returns its argument reversed: abc becomes cba.
    assertEquals(RdCefQuerySuccess("cba"), router.handleQuery(browser, cefQuery(1, "echo:abc")))
  }

  @Test
  fun `the first consuming handler answers, failures pass through, an unconsumed query fails`() = runBlocking {
    assertEquals(RdCefQueryFailure(42, "bad"), router.handleQuery(browser, cefQuery(1, "fail:bad")))
    // With no handler consuming the query, the router fails it with code -1 and no message.
    assertEquals(RdCefQueryFailure(-1, null), router.handleQuery(browser, cefQuery(2, "other")))
    val failing = object : org.cef.handler.CefMessageRouterHandler by EchoHandler() {
      override fun onQuery(browser: CefBrowser, frame: org.cef.browser.CefFrame, queryId: Long, request: String,
                           persistent: Boolean, callback: org.cef.callback.CefQueryCallback) = true.also { callback.failure(1, "first") }
    }
    // Added with true, this handler answers before the echo handler, so its failure is the result.
    router.addHandler(failing, true)
    assertEquals(RdCefQueryFailure(1, "first"), router.handleQuery(browser, cefQuery(3, "echo:x")))
  }

  @Test
  fun `removing a handler or cancelling a browser's queries cancels only those pending`() = runBlocking {
    val other = CefBrowser(2)
    val mine = async { router.handleQuery(browser, cefQuery(1, "hold:")) }
    val theirs = async { router.handleQuery(other, cefQuery(2, "hold:")) }
    // Spins until both hold queries have reached the handler, so both are pending before anything
    // is cancelled.
    while (handler.held.size < 2) yield()
    // A different EchoHandler instance matches no pending query, so nothing is cancelled here.
    router.cancelPending(other, EchoHandler())
    router.cancelPending(other, handler)
    assertEquals(RdCefQueryFailure(-1, ""), theirs.await())
    // Cancelling the other browser's queries leaves this browser's query pending.
    assertFalse(mine.isCompleted)
    assertTrue(router.removeHandler(handler))
    assertEquals(RdCefQueryFailure(-1, ""), mine.await())
    // The handler is told of the cancellations in order: the other browser's query 2 first, then
    // query 1.
    assertEquals(listOf(2L, 1L), handler.canceled)
    // A handler already removed is not found again.
    assertFalse(router.removeHandler(handler))
  }

  @Test
  fun `a cancelled caller is rethrown after the handler is told`() = runBlocking {
    // Started undispatched, so the query reaches the handler before the cancel.
    val query = async(start = CoroutineStart.UNDISPATCHED) { router.handleQuery(browser, cefQuery(7, "hold:")) }
    query.cancel()
    assertFailsWith<CancellationException> { query.await() }
    assertEquals(listOf(7L), handler.canceled)
  }

  @Test
  fun `a POST is sent with its headers and body and its response read`() {
    val server = startPageServer()
    try {
      // The two body elements are sent concatenated as a=1.
      val body = CefPostData(listOf(CefPostDataElement("a=".toByteArray()), CefPostDataElement("1".toByteArray())))
      val r = fetch(CefRequest("http://127.0.0.1:${server.address.port}/echo", "POST", mapOf("X-Token" to "t"), body))
      // The server reply POST t a=1 is 10 bytes; the values of X-Multi arrive joined by a comma
      // and a space, so they are sorted before comparing.
      assertEquals(listOf(true, true, 200, "text/plain", 10, "POST t a=1", listOf("a", "b")),
                   listOf(r.processed, r.continued, r.status, r.mimeType, r.length, r.body,
                          r.response.getHeaderByName("X-Multi")!!.split(", ").sorted()))
    } finally {
      server.stop(0)
    }
  }

  @Test
  fun `redirects are not followed, error statuses and failures are reported`() {
    val server = startPageServer()
    val base = "http://127.0.0.1:${server.address.port}"
    // Binds a free port and closes it at once, leaving a port with nothing listening.
    val closed = java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
    try {
      val moved = fetch(CefRequest("$base/moved"))
      assertEquals(302 to "/echo", moved.status to moved.response.getHeaderByName("Location"))
      assertEquals(404 to "no page /missing", fetch(CefRequest("$base/missing")).let { it.status to it.body })
      // A refused connection reports status -1.
      assertEquals(-1, fetch(CefRequest("http://127.0.0.1:$closed/")).status)
      val failed = fetch(CefRequest("not a url"))
      // A request that cannot be sent is neither processed nor continued.
      assertEquals(false to false, failed.processed to failed.continued)
      assertFalse(fetch(CefRequest("http://127.0.0.1:$closed/", "POST", emptyMap(), CefPostData(listOf(CefPostDataElement(byteArrayOf(1)))))).processed)
    } finally {
      server.stop(0)
    }
    val file = File.createTempFile("page", ".txt").apply { writeText("local"); deleteOnExit() }
    // File URLs are read directly and reported with status 200.
    assertEquals(200 to "local", fetch(CefRequest(file.toURI().toString())).let { it.status to it.body })
    // Cancelling a handler that never started must not throw.
    BackendDefaultCefResourceHandler().cancel()
  }
}
