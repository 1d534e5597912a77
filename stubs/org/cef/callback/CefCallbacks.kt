// Stand-in for JCEF's callbacks (org.cef.callback).
package org.cef.callback

interface CefCallback {
  fun Continue()
}

interface CefQueryCallback {
  fun success(response: String)
  fun failure(errorCode: Int, errorMessage: String?)
}
