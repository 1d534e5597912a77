/*
 * Walks an old and a new highlighter iterator in step and returns the old items to remove and the
 * new items to add; a pair with equal range and keys is skipped, and any other aligned pair lands
 * in both lists.
 */
package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.platform.util.userData

public var RangeHighlighter.textAttributesKeys: Array<TextAttributesKey>? by userData()

public fun <TOld, TNew> calculateDiff(
  old : THighlighterIterator<TOld>,
  iterator : THighlighterIterator<TNew>
) : Pair<List<TOld>, List<TNew>> {
  val removed = mutableListOf<TOld>()
  val added = mutableListOf<TNew>()

  while (!old.atEnd() || !iterator.atEnd()) {
    // Old entries that start before the current new one, or remain after the new side ends, count
    // as removed.
    while (!old.atEnd() && (iterator.atEnd() || old.start < iterator.start)) {
      removed.add(old.current)
      old.advance()
    }
    // New entries ending before the current old one's end, or remaining after the old side ends,
    // count as added.
    while (!iterator.atEnd() && (old.atEnd() || old.end > iterator.end)) {
      added.add(iterator.current)
      iterator.advance()
    }
    // Once either side is exhausted, looping again lets the inner loops drain the other.
    if (old.atEnd() || iterator.atEnd()) continue

    // A highlighter that changed its range or attributes is reported as removed and added again
    if (old.start != iterator.start || old.end != iterator.end ||
        !old.textAttributesKeys.contentEquals(iterator.textAttributesKeys)) {
      removed.add(old.current)
      added.add(iterator.current)
    }
    iterator.advance()
    old.advance()
  }

  assert(old.atEnd() && iterator.atEnd())

  return removed to added
}

public fun <T> THighlighterIterator<T>.toList() : List<T> {
  val list = mutableListOf<T>()
  return try {
    while (!atEnd()) {
      list.add(current)
      advance()
    }
    list
  } finally {
    // Runs even when iteration throws, so the iterator is always disposed.
    dispose()
  }
}
