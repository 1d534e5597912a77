package com.jetbrains.rdserver.cef

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.RdCefFrame
import com.jetbrains.rd.ide.model.RdCefQueryFailure
import com.jetbrains.rd.ide.model.RdCefQueryResponse
import com.jetbrains.rd.ide.model.RdCefQuerySuccess
import kotlinx.coroutines.CompletableDeferred
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefQueryCallback

internal val LOG: Logger = Logger.getInstance("#com.jetbrains.rdserver.cef")

/** The router asks the logger in the form of a call. */
internal fun Logger.isDebugEnabled(): Boolean = isDebugEnabled

/** Thrown to a waiting query when the router cancels it; not a coroutine cancellation. */
class OurCancellationException(message: String) : RuntimeException(message)

/** Answers one query of [browser]: the first of success, failure and cancel wins. */
class CompletableCefQueryCallback(val browser: CefBrowser) : CefQueryCallback {
  private val response = CompletableDeferred<RdCefQueryResponse>()

  override fun success(response: String) {
    this.response.complete(RdCefQuerySuccess(response))
  }

  override fun failure(errorCode: Int, errorMessage: String?) {
    response.complete(RdCefQueryFailure(errorCode, errorMessage))
  }

  fun cancel(message: String) {
    response.completeExceptionally(OurCancellationException(message))
  }

  suspend fun await(): RdCefQueryResponse = response.await()
}

internal fun RdCefFrame.fromModel(): CefFrame = CefFrame(identifier, url)
