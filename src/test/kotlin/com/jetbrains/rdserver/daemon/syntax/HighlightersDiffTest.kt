/*
 * Tests calculateDiff, which compares two highlighter sequences and returns a pair: what the old
 * list had and the new one lacks, and the reverse. Highlighters are matched by range and attribute
 * keys, not by identity, and out-of-order input comes back sorted by position.
 */
package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.markup.RangeHighlighter
import example.highlighter
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class HighlightersDiffTest {
  private fun diff(old: List<RangeHighlighter>, new: List<RangeHighlighter>) =
    calculateDiff(RangeHighlighterIterator(old), RangeHighlighterIterator(new))

  @Test
  fun `a changed key reports that pair only`() {
    val old = listOf(highlighter(0, 4, "KEYWORD"), highlighter(5, 9, "IDENTIFIER"))
    val new = listOf(highlighter(0, 4, "KEYWORD"), highlighter(5, 9, "IDENTIFIER", "UNUSED"))
    // Only the pair at 5 to 9 differs, by its added key, so it is the only one reported on both
    // sides.
    assertEquals(listOf(old[1]) to listOf(new[1]), diff(old, new))
  }

  @Test
  fun `inserted and deleted ranges show on one side only`() {
    val a = highlighter(0, 4, "K")
    val b = highlighter(6, 8, "K")
    val c = highlighter(10, 12, "K")
    val inserted = highlighter(6, 8, "K")
    assertEquals(emptyList<RangeHighlighter>() to listOf(inserted), diff(listOf(a, c), listOf(highlighter(0, 4, "K"), inserted, highlighter(10, 12, "K"))))
    assertEquals(listOf(b) to emptyList(), diff(listOf(a, b, c), listOf(highlighter(0, 4, "K"), highlighter(10, 12, "K"))))
    // The input c, a comes back as a, c, ordered by range.
    assertEquals(listOf(a, c) to emptyList(), diff(listOf(c, a), emptyList()))
    assertEquals(emptyList<RangeHighlighter>() to listOf(a, c), diff(emptyList(), listOf(c, a)))
  }

  @Test
  fun `toList disposes even when reading fails`() {
    var disposed = false
    val failing = object : THighlighterIterator<Int> {
      override val current: Int get() = error("gone")
      override val start = 0
      override val end = 0
      override val textAttributesKeys = null
      override fun atEnd() = false
      override fun advance() {}
      override fun dispose() { disposed = true }
    }
    // Reading current throws, and dispose must still run.
    assertFailsWith<IllegalStateException> { failing.toList() }
    assertTrue(disposed)
  }
}
