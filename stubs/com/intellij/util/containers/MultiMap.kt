// Stand-in for the IDE platform's multi-map (com.intellij.util.containers): keys to lists of values.
// Reads hand out copies, so callers may change the map while going through them.
package com.intellij.util.containers

class MultiMap<K, V> {
  private val map = LinkedHashMap<K, MutableList<V>>()

  operator fun get(key: K): Collection<V> = map[key]?.toList() ?: emptyList()

  fun putValue(key: K, value: V) {
    map.getOrPut(key) { ArrayList() }.add(value)
  }

  fun remove(key: K, value: V): Boolean {
    val values = map[key] ?: return false
    val removed = values.remove(value)
    if (values.isEmpty()) map.remove(key)
    return removed
  }

  fun entrySet(): Set<Map.Entry<K, Collection<V>>> =
    map.entries.mapTo(LinkedHashSet()) { java.util.AbstractMap.SimpleImmutableEntry(it.key, it.value.toList()) }
}
