// Stand-in for the rd library's collection helpers (com.jetbrains.rd.util).
package com.jetbrains.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime

/** Puts [key] into the map for the [lifetime]; a key already there is an error. */
fun <K, V> MutableMap<K, V>.addUnique(lifetime: Lifetime, key: K, value: V) {
  require(!containsKey(key)) { "Key already present: $key" }
  put(key, value)
  lifetime.onTermination { remove(key) }
}
