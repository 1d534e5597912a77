/*
 * Runs six demonstrations against one host and prints an input line and a result line for each:
 * confirming a client connection, routing browser queries, fetching browser resources through a
 * local HTTP server, reading account data from the client, taking a snapshot of a client's
 * editors, and looking up the session protocol. The first three take no host parameter and build
 * their own objects. The last three read and write the shared ExampleHost's protocol and session.
 * cefQuery and EchoHandler supply the router demo. startPageServer and fetch drive the resource
 * demo, and fetch calls a resource handler in the same order a browser engine would.
 */
package example

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.gdpr.Version
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.DocumentMarkupModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.ui.JBAccountInfoService
import com.intellij.util.application
import com.jetbrains.rd.ide.model.AgreementAcceptanceResultModel
import com.jetbrains.rd.ide.model.JbaAuthDataModel
import com.jetbrains.rd.ide.model.JbaInfoModel
import com.jetbrains.rd.ide.model.JbaServiceConfigurationModel
import com.jetbrains.rd.ide.model.JbaUserModel
import com.jetbrains.rd.ide.model.LicenseListResultModel
import com.jetbrains.rd.ide.model.LoginResultModel
import com.jetbrains.rd.ide.model.RdCefFrame
import com.jetbrains.rd.ide.model.RdCefQuery
import com.jetbrains.rd.ide.model.jbaInfoModel
import com.jetbrains.rd.ide.model.markupModel
import com.jetbrains.rd.platform.codeWithMe.connection.ClientInfo
import com.jetbrains.rd.platform.codeWithMe.connection.ClientWire
import com.jetbrains.rd.platform.codeWithMe.connection.ClosedWireState
import com.jetbrains.rd.platform.codeWithMe.connection.WireSession
import com.jetbrains.rdserver.access.ConnectionConfirmer
import com.jetbrains.rdserver.cef.BackendCefMessageRouter
import com.jetbrains.rdserver.cef.BackendDefaultCefResourceHandler
import com.jetbrains.rdserver.connection.ConfirmationHandler
import com.jetbrains.rdserver.connection.ConnectionRequest
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.editors.getEditorStates
import com.jetbrains.rdserver.editors.textControlId
import com.jetbrains.rdserver.jba.BackendJbaInfoModelHost
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefCallback
import org.cef.callback.CefQueryCallback
import org.cef.handler.CefMessageRouterHandler
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefPostData
import org.cef.network.CefPostDataElement
import org.cef.network.CefRequest
import org.cef.network.CefResponse
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

/**
 * Nothing here catches exceptions, so one thrown by any demo propagates and skips every demo after
 * it.
 */
fun runAccessExample(host: ExampleHost) {
  runConfirmExample()
  runCefRouterExample()
  runResourceExample()
  runJbaExample(host)
  runEditorExample(host)
  runProtocolExample(host)
}

// The host connection server hands each wire of a connection to its confirmer.
fun runConfirmExample() {
  section("Confirm a connection")
  var prompts = 0
  // The host user's prompt becomes a lambda that counts each call and answers yes only when the
  // message starts with "alice ". The printed prompt count therefore shows how many wires actually
  // reached the user.
  Messages.hostUser = { _, message -> prompts++; message.startsWith("alice ") }
  val handler = ConfirmationHandler()
  val request = ConnectionRequest("c1", "alice")
  val confirmer = ConnectionConfirmer(handler, request, true)
  val w1 = ClientWire("w1")
  // Only w2 carries a session, and that session's client is marked active; w1 has no session at
  // all.
  val w2 = ClientWire("w2", WireSession(ClientInfo(isActive = true)))
  println("input: $request over w1 (inactive) and w2 (active client); the host user says yes to alice")
  // Each accept returns a future. The get calls below wait at most ten seconds, so a confirmation
  // that never completes raises a TimeoutException instead of hanging the demo.
  val r1 = confirmer.accept(w1, request, null)
  val r2 = confirmer.accept(w2, request, null)
  println("result: w1 -> ${r1.get(10, TimeUnit.SECONDS)}, w2 -> ${r2.get(10, TimeUnit.SECONDS)}, prompts $prompts")

  // w2 is closed before the second request is made. Only the result for w3 is printed afterwards.
  w2.setState(ClosedWireState)
  val bobRequest = ConnectionRequest("c2", "bob")
  val bob = ConnectionConfirmer(handler, bobRequest, true)
  // Declared outside the lambda so that the future assigned inside invokeAndWait can still be read
  // once invokeAndWait has returned; the later !! depends on that block having run.
  var r3: java.util.concurrent.Future<*>? = null
  // terminate and accept run together in one event-thread block, so the bob confirmer is already
  // terminated when w3 is offered to it. The prompt count printed afterwards shows whether the
  // host user was asked.
  application.invokeAndWait {
    bob.terminate()
    r3 = bob.accept(ClientWire("w3"), bobRequest, null)
  }
  println("input: w2 closes; $bobRequest ends before the host user answers")
  println("result: w3 -> ${r3!!.get(10, TimeUnit.SECONDS)}, prompts $prompts")
}

/** A browser page's query handler: "echo:x" answers x reversed, "fail:x" fails with x, "hold:" waits. */
class EchoHandler : CefMessageRouterHandler {
  /**
   * Holds the callbacks of "hold:" queries, which are never answered. The router demo polls this
   * list to learn that its held query has reached the handler.
   */
  val held = ArrayList<CefQueryCallback>()
  /**
   * Holds the query ids passed to onQueryCanceled, in the order they arrive.
   */
  val canceled = ArrayList<Long>()

  /**
   * Returning false for an unknown prefix tells the router that this handler did not take the
   * query. For example, "echo:abc" answers "cba", and "fail:bad" fails with code 42 and message
   * "bad".
   */
  override fun onQuery(browser: CefBrowser, frame: CefFrame, queryId: Long, request: String, persistent: Boolean, callback: CefQueryCallback): Boolean {
    when {
      request.startsWith("echo:") -> callback.success(request.removePrefix("echo:").reversed())
      request.startsWith("fail:") -> callback.failure(42, request.removePrefix("fail:"))
      // No answer is sent here. Keeping the callback leaves the query pending until something else
      // settles it.
      request.startsWith("hold:") -> synchronized(held) { held.add(callback) }
      else -> return false
    }
    return true
  }

  /**
   * Only records the id; nothing is sent back through the browser.
   */
  override fun onQueryCanceled(browser: CefBrowser, frame: CefFrame, queryId: Long) {
    canceled.add(queryId)
  }
}

/**
 * Builds a non-persistent query from the main frame of a fixed local page; only the id and the
 * request text vary between calls.
 */
fun cefQuery(id: Long, request: String) = RdCefQuery(id, request, false, RdCefFrame("main", "http://127.0.0.1/page"))

// The client's browser sends a page's query; the host's router finds its handler.
fun runCefRouterExample() {
  section("Route a browser query")
  val router = BackendCefMessageRouter(null)
  val handler = EchoHandler()
  router.addHandler(handler, false)
  val browser = CefBrowser(1)
  runBlocking {
    // Covers three paths in turn: id 1 succeeds with "cba", id 2 fails with 42 and "bad", and id 3
    // matches no prefix, so EchoHandler returns false.
    for (query in listOf(cefQuery(1, "echo:abc"), cefQuery(2, "fail:bad"), cefQuery(3, "unknown"))) {
      println("input: ${query.request}")
      println("result: ${router.handleQuery(browser, query)}")
    }
  }

  section("Handler registry")
  runBlocking {
    // handleQuery is started in its own coroutine so that the loop below can keep running while
    // the held query has no answer.
    val pending = async { router.handleQuery(browser, cefQuery(4, "hold:")) }
    // yield hands the runBlocking thread to the async coroutine. Without it this loop would spin
    // forever, because runBlocking runs all of its coroutines on one thread.
    while (handler.held.isEmpty()) yield()
    // removeHandler is called only after the callback is held, so the query is still pending at
    // removal. The awaited result and the handler's canceled list show how the router ended it.
    println("input: a query held by its handler, then removeHandler(handler) = ${router.removeHandler(handler)}")
    println("result: ${pending.await()}, handler told of cancel for ${handler.canceled}")
  }
}

/** Serves the example's pages on 127.0.0.1: /echo answers method and body, /moved redirects, others 404. */
fun startPageServer(): HttpServer {
  // Port 0 lets the system pick a free port, which callers read back from server.address. A
  // backlog of 0 means the system default.
  val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  server.createContext("/") { exchange ->
    val body = exchange.requestBody.readBytes().decodeToString()
    val path = exchange.requestURI.path
    when (path) {
      "/echo" -> {
        // The reply is the method, the first X-Token value (the text "null" when absent) and the
        // body, for example "POST t2 hello world" or "GET t1 ".
        val text = "${exchange.requestMethod} ${exchange.requestHeaders.getFirst("X-Token")} $body".toByteArray()
        exchange.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
        // Two values under one header name let the reader see how a repeated header comes through
        // the handler.
        exchange.responseHeaders.add("X-Multi", "a")
        exchange.responseHeaders.add("X-Multi", "b")
        exchange.sendResponseHeaders(200, text.size.toLong())
        exchange.responseBody.use { it.write(text) }
      }
      "/moved" -> {
        exchange.responseHeaders.add("Location", "/echo")
        // A length of -1 tells HttpServer that no response body follows the 302.
        exchange.sendResponseHeaders(302, -1)
      }
      else -> {
        val text = "no page $path".toByteArray()
        exchange.sendResponseHeaders(404, text.size.toLong())
        exchange.responseBody.use { it.write(text) }
      }
    }
    exchange.close()
  }
  server.start()
  return server
}

/**
 * processed and continued record the handler's answers to the engine's calls; status, mimeType and
 * length come from its response headers, and body joins all chunks read.
 */
data class Fetched(val processed: Boolean, val continued: Boolean, val status: Int, val mimeType: String?,
                   val length: Int, val response: CefResponse, val body: String)

/** Plays the browser engine: asks the handler for [request], its headers and its body. */
fun fetch(request: CefRequest): Fetched {
  /**
   * A new handler per request keeps state from one fetch out of the next.
   */
  val handler = BackendDefaultCefResourceHandler()
  var continued = false
  /**
   * Records whether the handler ever calls Continue, which the result line reports for each
   * request.
   */
  val callback = object : CefCallback {
    override fun Continue() {
      continued = true
    }
  }
  /**
   * When processRequest declines, neither headers nor body are read, and the result has processed
   * false with an empty response.
   */
  if (!handler.processRequest(request, callback)) return Fetched(false, continued, 0, null, 0, CefResponse(), "")
  val response = CefResponse()
  val length = IntRef()
  /**
   * Headers are read before any body, in the order a browser engine uses. length receives the
   * response length the handler reports.
   */
  handler.getResponseHeaders(response, length, StringRef())
  val body = ByteArrayOutputStream()
  /**
   * A 4-byte buffer forces several readResponse calls even for short bodies. For example, "GET t1
   * " (7 bytes) takes one read of 4 bytes and one of 3.
   */
  val buffer = ByteArray(4)
  val read = IntRef()
  /**
   * The loop stops when readResponse returns false. Only read.get() bytes of each chunk are kept,
   * because the last chunk can be shorter than the buffer.
   */
  while (handler.readResponse(buffer, buffer.size, read, callback)) body.write(buffer, 0, read.get())
  /**
   * The body is decoded only after all chunks are joined, so a UTF-8 character split across two
   * 4-byte chunks still decodes correctly.
   */
  return Fetched(true, continued, response.status, response.mimeType, length.get(), response, body.toString(Charsets.UTF_8))
}

// The client's browser asks the host for a resource.
fun runResourceExample() {
  section("Fetch a resource for the browser")
  val server = startPageServer()
  val base = "http://127.0.0.1:${server.address.port}"
  // Binds a free port and closes the socket at once, so the last request targets a port that most
  // likely has no listener.
  val closedPort = java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
  try {
    // A two-element post body whose parts together read "hello world".
    val post = CefPostData(listOf(CefPostDataElement("hello ".toByteArray()), CefPostDataElement("world".toByteArray())))
    // The requests cover a GET with a header, a POST with a body, a redirect, a missing page and
    // an unreachable port.
    val requests = listOf(
      CefRequest("$base/echo", "GET", mapOf("X-Token" to "t1")),
      CefRequest("$base/echo", "POST", mapOf("X-Token" to "t2"), post),
      CefRequest("$base/moved"),
      CefRequest("$base/missing"),
      CefRequest("http://127.0.0.1:$closedPort/echo", "POST", emptyMap(), post),
    )
    for (request in requests) {
      println("input: ${request.method} ${request.url}")
      val r = fetch(request)
      println("result: processed=${r.processed} continued=${r.continued} status=${r.status} mime=${r.mimeType} " +
              "length=${r.length} X-Multi=${r.response.getHeaderByName("X-Multi")} Location=${r.response.getHeaderByName("Location")} body='${r.body}'")
    }
  } finally {
    // Runs in finally so the server stops even if a fetch throws. A delay of 0 means stop does not
    // wait for open exchanges.
    server.stop(0)
  }
}

/** The client's account service, played here: it signs in [user]; the licence server it asks always refuses. */
fun playSignInClient(model: JbaInfoModel, user: JbaUserModel) {
  // Each set installs the client's answer to one call the host can make.
  model.getServiceConfiguration.set { JbaServiceConfigurationModel("https://account.example.test") }
  model.performLogin.set { LoginResultModel(user, null) }
  // Both licence calls answer with an empty list and an error text naming the product code, for
  // example "Licence server refused: XY".
  model.getAvailableLicenses.set { LicenseListResultModel(emptyList(), "Licence server refused: ${it.productCode}") }
  model.issueTrialLicense.set { LicenseListResultModel(emptyList(), "Licence server refused: ${it.productCode}") }
  model.recordAgreementAcceptance.set { AgreementAcceptanceResultModel(null) }
}

// The host's account service asks the client's account service through the session's protocol.
fun runJbaExample(host: ExampleHost) {
  section("Account information from the client")
  val model = host.protocol.jbaInfoModel
  val user = JbaUserModel("u1", "alice", "alice@example.test", "Alice")
  // The handlers must be in place before the host's service makes its calls below.
  playSignInClient(model, user)
  val jba = BackendJbaInfoModelHost.getInstance(host.session)
  println("input: client signs in $user with token 'tok-1'")
  // The auth data is set on the client's side of the shared model. The next line prints the user
  // and token that the host's service exposes after this set.
  model.jbaAuthData.set(JbaAuthDataModel(user, "tok-1"))
  println("result: userData=${jba.userData.value} idToken=${jba.idToken.value}")
  // The service calls below suspend, so they run inside runBlocking, one after another.
  runBlocking {
    println("result: configuration=${jba.getServiceConfiguration()}")
    println("result: performLogin=${jba.performLogin(JBAccountInfoService.LoginMode.BROWSER, null)}")
    println("result: getAvailableLicenses=${jba.getAvailableLicenses("XY")}")
    println("result: issueTrialLicense=${jba.issueTrialLicense("XY", listOf("mail"))}")
    println("result: recordAgreementAcceptance=${jba.recordAgreementAcceptance("XY", "eua", Version(1, 2))}")
  }
}

/** Opens an editor on [text] for the session's client, caret at [caret], with a document and an editor highlighter. */
fun openClientEditor(session: ClientAppSession, project: Project, text: String, caret: Int): Editor {
  val factory = EditorFactory.getInstance()
  val document = factory.createDocument(text)
  // The editor is created under the session's client id. The demo later contrasts it with an
  // editor created outside any client id.
  val editor = ClientId.withClientId(session.clientId) { factory.createEditor(document, project) }
  editor.caretModel.moveToOffset(caret)
  // Adds two highlighters in two markup models: the document's markup covers 0 to 5 (all of
  // "hello"), and the editor's own markup covers 1 to 2. Both reach the client markup printed by
  // the editor demo.
  DocumentMarkupModel.forDocument(document, project, true)!!.addRangeHighlighter(TextAttributesKey("ERRORS"), 0, 5)
  editor.markupModel.addRangeHighlighter(TextAttributesKey("SELECTION"), 1, 2)
  return editor
}

// The client asks for the state of its editors.
fun runEditorExample(host: ExampleHost) {
  section("Editor snapshot, editor id")
  // Called only for its effect: the result is discarded, but the session's editor host exists
  // before the editor opens.
  BackendEditorHost.getInstance(host.session)
  val editor = openClientEditor(host.session, host.project, "hello", 3)
  // The snapshot below is requested by this id, so an editor without one would fail at the !!.
  val id = editor.textControlId!!
  println("input: editor on 'hello', caret 3; id ${editor.textControlId}, synchronizer's id ${BackendEditorHost.getSynchronizer(editor)?.textControlId}")
  val patch = runBlocking { getEditorStates(host.session, listOf(id)) }
  // An empty invokeAndWait returns only after the work already queued on the event thread has run,
  // so the markup printed next includes whatever that work sent.
  application.invokeAndWait {}
  println("result: $patch")
  println("result: client markup ${host.protocol.markupModel.markup}")
  // Created with no client id, so its printed id shows what an editor of the host user gets.
  val hostEditor = EditorFactory.getInstance().createEditor(EditorFactory.getInstance().createDocument("host"), host.project)
  println("input: an editor of the host user; result: id ${hostEditor.textControlId}")
}

// The session's protocol, under both names.
fun runProtocolExample(host: ExampleHost) {
  section("Session protocol")
  // === checks that the property and getProtocol() return the same object, not just equal ones.
  println("input: ${host.session}; result: protocol ${host.session.protocol}, same as getProtocol(): ${host.session.protocol === host.session.getProtocol()}")
  // This session never has a protocol assigned.
  val unbound = ClientAppSession(ClientId("unbound"))
  // runCatching turns a thrown exception into the printed result, and prints null if the call
  // succeeds.
  println("input: $unbound; result: ${runCatching { unbound.getProtocol() }.exceptionOrNull()}")
}
