// Stand-in for JCEF's network types (org.cef.network): a browser request with headers and post
// data, and the response the resource handler fills.
package org.cef.network

class CefPostDataElement(val bytes: ByteArray)

class CefPostData(val elements: List<CefPostDataElement>)

class CefRequest(
  val url: String,
  val method: String = "GET",
  private val headers: Map<String, String> = emptyMap(),
  val postData: CefPostData? = null,
) {
  fun getHeaderMap(headerMap: MutableMap<String, String>) {
    headerMap.putAll(headers)
  }
}

class CefResponse {
  var status: Int = 0
  var mimeType: String? = null
  private val headers = java.util.TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)

  fun setHeaderByName(name: String, value: String, overwrite: Boolean) {
    if (overwrite || name !in headers) headers[name] = value
  }

  fun getHeaderByName(name: String): String? = headers[name]
}
