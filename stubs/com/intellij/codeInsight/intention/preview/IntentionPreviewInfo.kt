// Stand-in for the IDE platform's intention preview results (com.intellij.codeInsight.intention.preview).
package com.intellij.codeInsight.intention.preview

interface IntentionPreviewInfo {
  /**
   * Content is a String here; the platform's Html wraps an HtmlChunk.
   */
  class Html(val content: String) : IntentionPreviewInfo
  class CustomDiff(val fileName: String?, val originalText: String, val modifiedText: String) : IntentionPreviewInfo

  companion object {
    val EMPTY: IntentionPreviewInfo = object : IntentionPreviewInfo {
      override fun toString(): String = "EMPTY"
    }
  }
}
