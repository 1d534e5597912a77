// Stand-in for the platform's browser helpers (com.jetbrains.rd.platform.codeWithMe.cef).
package com.jetbrains.rd.platform.codeWithMe.cef

import org.cef.network.CefPostData

/** The post data's elements joined into one array; null when there are none. */
fun CefPostData?.asByteArray(): ByteArray? {
  val elements = this?.elements ?: return null
  if (elements.isEmpty()) return null
  return elements.fold(ByteArray(0)) { all, element -> all + element.bytes }
}
