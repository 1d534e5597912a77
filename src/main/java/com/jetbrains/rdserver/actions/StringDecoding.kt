package com.jetbrains.rdserver.actions

// XOR-decodes a string: every char is combined with the seed and a 7-entry key cycled by position
internal fun decodeString(encoded: String, seed: Int, key: IntArray): String {
  val chars = encoded.toCharArray()
  for (i in chars.indices) {
    chars[i] = (chars[i].code xor (seed xor key[i % 7])).toChar()
  }
  return String(chars).intern()
}
