// Stand-in for the IDE platform's range highlighter (com.intellij.openapi.editor.markup): a
// highlighted text range of a document's markup, carrying user data.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase

class RangeHighlighter(
  val startOffset: Int,
  val endOffset: Int,
  val textAttributesKey: com.intellij.openapi.editor.colors.TextAttributesKey? = null,
) : UserDataHolder by UserDataHolderBase() {
  override fun toString(): String = "RangeHighlighter($startOffset..$endOffset)"
}
