// Stand-in for JCEF's browser types (org.cef.browser): a browser and frame known by id, and the
// message router base that routes a page's JavaScript queries to handlers.
package org.cef.browser

import org.cef.handler.CefMessageRouterHandler

open class CefBrowser(val identifier: Int)

open class CefFrame(val identifier: String, val url: String?)

abstract class CefMessageRouter(config: CefMessageRouterConfig?) {
  class CefMessageRouterConfig

  abstract fun dispose()
  abstract fun addHandler(handler: CefMessageRouterHandler, first: Boolean): Boolean
  abstract fun removeHandler(handler: CefMessageRouterHandler): Boolean
  abstract fun cancelPending(browser: CefBrowser?, handler: CefMessageRouterHandler?)
}
