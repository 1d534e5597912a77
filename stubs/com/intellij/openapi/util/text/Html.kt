// Stand-in for the IDE platform's HTML builder (com.intellij.openapi.util.text): escaped text, elements, line breaks.
package com.intellij.openapi.util.text

abstract class HtmlChunk {
  class Element(private val tag: String, private val children: List<HtmlChunk> = emptyList()) : HtmlChunk() {
    fun children(chunks: List<HtmlChunk>): Element = Element(tag, children + chunks)
    override fun toString(): String =
      if (children.isEmpty() && tag == "br") "<br/>" else "<$tag>${children.joinToString("")}</$tag>"
  }

  private class Text(private val text: String) : HtmlChunk() {
    /**
     * Only &, < and > are escaped here; the platform's HtmlChunk.text also escapes quote
     * characters.
     */
    override fun toString(): String = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
  }

  companion object {
    @JvmStatic
    fun text(text: String): HtmlChunk = Text(text)

    @JvmStatic
    fun html(): Element = Element("html")

    @JvmStatic
    fun br(): Element = Element("br")
  }
}

class HtmlBuilder {
  private val chunks = ArrayList<HtmlChunk>()

  fun append(text: String): HtmlBuilder = append(HtmlChunk.text(text))

  fun append(chunk: HtmlChunk): HtmlBuilder = apply { chunks.add(chunk) }

  fun br(): HtmlBuilder = append(HtmlChunk.br())

  fun wrapWith(element: HtmlChunk.Element): HtmlChunk.Element = element.children(chunks)

  override fun toString(): String = chunks.joinToString("")
}
