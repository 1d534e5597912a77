/*
 * Decides how each tool window is handled on a split backend for a client project session,
 * returning a ToolWindowExtractorMode. getBackendToolWindowMode checks a registry override first,
 * then a registered view-model extractor, then the extractor extension point, then the tool window
 * factory type, and finally getDefaultMode's fixed id rules. Tool window ids, registry keys and
 * message keys are kept as encoded text. The init block unpacks them into encryptedStrings, and
 * decodeString decodes and caches one entry on demand, so decoding depends on the unpacking having
 * run first.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorEP
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ToolWindowViewModelExtractor
import com.intellij.ui.viewModel.extraction.ViewModelToolWindowFactory
import com.intellij.util.PlatformUtils
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.debugger.BackendDebuggerHost

object BackendToolWindowModeProvider {
  // Per-position masks applied while unpacking the string blobs
  private val chunkMasks = intArrayOf(69, 88, 1, 33, 35, 98, 108)

  // Key offsets selected by the low byte of the first encrypted char
  private val keyShifts = intArrayOf(
    193, 199, 64, 186, 145, 49, 8, 63, 182, 14,
    173, 214, 3, 154, 104, 26, 4, 234, 153, 189,
    195, 210, 34, 117, 160, 61, 23, 151, 220, 67,
    119, 111, 241, 206, 97, 81, 124, 245, 107, 143,
    159, 249, 55, 197, 223, 166, 114, 131, 149, 100,
    196, 93, 52, 125, 204, 169, 105, 47, 248, 237,
    101, 179, 48, 251, 60, 155, 15, 121, 113, 205,
    33, 198, 88, 174, 103, 213, 94, 59, 58, 90,
    171, 39, 32, 80, 170, 246, 31, 209, 244, 41,
    229, 25, 250, 194, 236, 188, 40, 92, 201, 140,
    120, 115, 200, 134, 9, 175, 253, 150, 133, 112,
    138, 37, 53, 71, 36, 21, 227, 168, 172, 79,
    202, 156, 146, 96, 148, 163, 85, 192, 211, 91,
    54, 123, 239, 20, 110, 74, 203, 118, 83, 19,
    216, 226, 78, 30, 51, 136, 11, 43, 225, 45,
    233, 242, 222, 183, 243, 56, 77, 46, 162, 128,
    165, 139, 16, 208, 86, 84, 69, 29, 187, 178,
    126, 207, 70, 161, 238, 73, 221, 44, 212, 247,
    132, 215, 219, 35, 13, 235, 102, 28, 22, 68,
    130, 167, 5, 231, 1, 109, 95, 24, 217, 142,
    18, 108, 137, 38, 185, 252, 176, 147, 122, 144,
    184, 255, 0, 89, 62, 50, 129, 27, 10, 17,
    2, 12, 135, 42, 158, 141, 72, 152, 87, 180,
    65, 98, 232, 127, 164, 116, 57, 181, 7, 230,
    228, 76, 224, 82, 75, 157, 106, 66, 177, 6,
    190, 191, 218, 99, 254, 240
  )

  /**
   * Both arrays share an index, and each has 22 slots, so the packed text must produce at most 22
   * chunks in total. decodedStrings caches each decoded result for its slot.
   */
  private val encryptedStrings: Array<String?> = arrayOfNulls(22)
  private val decodedStrings: Array<String?> = arrayOfNulls(22)

  init {
    // The first call returns the next free slot, so the second call appends after the entries the
    // first call filled.
    val count = unpackStrings("", 7, 81, 0)
    unpackStrings("", 49, 99, count)
  }

  fun getBackendToolWindowMode(id: String?, session: ClientProjectSession): ToolWindowExtractorMode {
    // The sources are tried in a fixed order and the first non-null answer wins, so a registry
    // rule overrides everything after it.
    val mode = if (id == null) {
      ToolWindowExtractorMode.DISABLE
    } else {
      getForcedMode(id) ?: run {
        val extractor: ToolWindowViewModelExtractor? = findViewModelExtractor(id, session)
        if (extractor != null) {
          return@run extractor.getMode()
        }
        val ep = ToolWindowExtractorEP.EP_NAME.findFirstSafe { it.id == id }
        if (ep != null) {
          return@run ep.mode
        }
        val factory: ToolWindowFactory? = findToolWindowFactory(id)
        // Only a factory that is a ViewModelToolWindowFactory defaults to PER_CLIENT. Any other
        // factory, or no factory at all, falls through to the id rules.
        if (factory is ViewModelToolWindowFactory) ToolWindowExtractorMode.PER_CLIENT else getDefaultMode(id, session)
      }
    }
    // This check runs after every source, forced rules included, so a controller session never
    // receives a mode whose isUnsupported is true.
    if (session.isController && mode.isUnsupported) {
      return ToolWindowExtractorMode.DISABLE
    }
    return mode
  }

  private fun getDefaultMode(id: String, session: ClientProjectSession): ToolWindowExtractorMode {
    val key = 954507764
    if (decodeString(-954499489, -954500735, key) == id) {
      return ToolWindowExtractorMode.MIRROR
    }
    if (decodeString(-954499492, 954504040, key) == id) {
      return ToolWindowExtractorMode.MIRROR
    }
    if (decodeString(-954499491, -954515777, key) == id) {
      return ToolWindowExtractorMode.MIRROR
    }
    if (decodeString(-954499494, 954506688, key) == id) {
      return ToolWindowExtractorMode.MIRROR
    }
    if (decodeString(-954499493, 954527867, key) == id) {
      return ToolWindowExtractorMode.FALLBACK
    }
    if (decodeString(-954499496, -954515986, key) == id) {
      return ToolWindowExtractorMode.DISABLE
    }

    // Once the fixed ids above have been checked, the answer depends on whether the application
    // session is the controller.
    val localAppSession: ClientAppSession = session.appSession
    if (localAppSession.isController) {
      if (decodeString(-954499495, 954503907, key) == id) {
        return if (Registry.`is`(decodeString(-954499498, -954499977, key))) ToolWindowExtractorMode.PROJECTOR_INSTANCING else ToolWindowExtractorMode.PER_CLIENT
      }
      if (decodeString(-954499497, -954515519, key) == id && !Registry.`is`(decodeString(-954499500, -954518028, key))) {
        return ToolWindowExtractorMode.MIRROR
      }
      if (decodeString(-954499499, -954499166, key) == id && !BackendDebuggerHost.useLuxDebugger(localAppSession)) {
        return ToolWindowExtractorMode.FALLBACK
      }
      // In a controller session, every id not matched above ends up here.
      return ToolWindowExtractorMode.PROJECTOR_STEALING
    }

    if (decodeString(-954499502, 954509913, key) == id && Registry.`is`(decodeString(-954499501, 954522658, key))) {
      return ToolWindowExtractorMode.MIRROR
    }
    if (decodeString(-954499504, -954508032, key) == id) {
      return ToolWindowExtractorMode.MIRROR
    }
    // In a non-controller session, any unmatched id ends up UNSUPPORTED.
    return if (decodeString(-954499503, 954515868, key) == id) ToolWindowExtractorMode.PER_CLIENT else ToolWindowExtractorMode.UNSUPPORTED
  }

  fun isSafeToolWindow(id: String): Boolean {
    val key = 895173772
    return decodeString(-895182039, 895165668, key) == id || decodeString(-895182025, 895165710, key) == id
  }

  // Registry value holds rules of the form "toolWindowId=MODE", separated by ';'
  private fun getForcedMode(id: String): ToolWindowExtractorMode? {
    val str = Registry.stringValue(decodeString(281345426, -281327980, -281337302))
    if (str.isEmpty()) {
      return null
    }
    // Example: with "a=MIRROR; b = PER_CLIENT" and id "b", the second rule trims to "b" and
    // "PER_CLIENT", and valueOf succeeds.
    for (ruleString in str.split(';')) {
      // With limit 2, "x=A=B" gives the mode name "A=B", which valueOf rejects.
      val parts = ruleString.split('=', limit = 2)
      if (parts.size != 2) {
        continue
      }
      val toolWindowId = parts[0].trim()
      val modeName = parts[1].trim()
      if (id != toolWindowId) {
        continue
      }
      try {
        return ToolWindowExtractorMode.valueOf(modeName)
      }
      catch (e: IllegalArgumentException) {
        // An invalid mode name is logged and the scan continues, so a later valid rule for the
        // same id can still apply.
        Logger.getInstance(BackendToolWindowModeProvider::class.java).warn(e)
      }
    }
    return null
  }

  fun getSupportedToolWindowsList(): String {
    // The bundle key is chosen by product: one message for CLion or AppCode, another for every
    // other IDE.
    return if (!PlatformUtils.isCLion() && !PlatformUtils.isAppCode()) SplitBackendBundle.message(decodeString(1941680743, -1941694086, -1941672488)) else SplitBackendBundle.message(decodeString(1941680742, 1941698814, -1941672488))
  }

  // Each packed blob holds consecutive chunks; the char following a chunk gives the next chunk's length.
  private fun unpackStrings(packed: String, firstLength: Int, key: Int, start: Int): Int {
    if (packed.isEmpty()) return start
    var count = start
    var chunkLength = firstLength
    // Offset starts at -1 so the increment at the top of each pass lands on 0 first. On later
    // passes the same increment skips the length char.
    var offset = -1
    while (true) {
      offset++
      val chars = packed.substring(offset, offset + chunkLength).toCharArray()
      var index = 0
      do {
        // Each char is XORed with the key combined with a mask that repeats every 7 positions.
        // Chars 0 and 7 therefore share the same mask.
        chars[index] = (chars[index].code xor (key xor chunkMasks[index % 7])).toChar()
        index++
      } while (index < chars.size)
      encryptedStrings[count++] = String(chars).intern()
      offset += chunkLength
      if (offset >= packed.length) {
        return count
      }
      // After the chunk, the offset sits on the char whose code gives the next chunk's length.
      chunkLength = packed[offset].code
    }
  }

  // Decrypts and caches the string constant selected by the given arguments
  private fun decodeString(selector: Int, seed: Int, salt: Int): String {
    // Only the low 16 bits are kept, and the result must fall within the 22 array slots.
    val index = (selector xor salt xor 0xffffdfaa.toInt()) and 0xffff
    decodedStrings[index]?.let { return it }
    val chars = (encryptedStrings[index] ?: return "").toCharArray()
    // The low byte of the first char ranges from 0 to 255, and keyShifts has 256 entries, so every
    // value has a shift.
    val shift = keyShifts[chars[0].code and 0xff]
    val mixed = seed xor salt
    // Two separate byte keys are made: evenKey from the low byte of seed XOR salt, and oddKey from
    // the next byte. For example, a low byte of 10 with a shift of 200 gives -190, which wraps to
    // 66.
    var evenKey = (mixed and 0xff) - shift
    if (evenKey < 0) {
      evenKey += 256
    }
    var oddKey = ((mixed and 0xffff) ushr 8) - shift
    if (oddKey < 0) {
      oddKey += 256
    }
    for (i in chars.indices) {
      if (i % 2 == 0) {
        chars[i] = (chars[i].code xor evenKey).toChar()
        // The key is rotated right by 3 within 8 bits, so 0x01 becomes 0x20. It is then XORed with
        // the just-decoded char, which makes each step depend on the plain text before it.
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
      }
      else {
        chars[i] = (chars[i].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
      }
    }
    val decoded = String(chars).intern()
    // Caching means later calls with the same index skip decoding.
    decodedStrings[index] = decoded
    return decoded
  }
}
