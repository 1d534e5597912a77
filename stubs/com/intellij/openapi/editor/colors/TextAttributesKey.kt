// Stand-in for the IDE platform's text attributes key (com.intellij.openapi.editor.colors): names
// how a range is coloured; keys are equal by name.
package com.intellij.openapi.editor.colors

data class TextAttributesKey(val externalName: String) {
  override fun toString(): String = externalName
}
