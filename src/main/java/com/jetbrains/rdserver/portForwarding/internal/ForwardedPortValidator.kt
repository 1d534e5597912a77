/*
 * Checks a proposed forwarded port against the ports already registered. It returns a
 * PortForwardingResult for the first problem it finds, or null when the port is acceptable.
 * validatePort dispatches on the kind of configuration. Global and per-client direct ports get the
 * backend checks, per-client reversed ports get the frontend checks, and exposed ports get only
 * the range check. Each check runs in a fixed order (range, then duplicate target, then cycle) and
 * stops at the first failure. Message texts come from a string table that the initializer fills
 * and decodeString decodes lazily.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientDirectForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration

internal object ForwardedPortValidator {
  /**
   * Eight slots filled by init and indexed by decodeString; a slot left null makes decodeString
   * return an empty string.
   */
  private val encodedStrings: Array<String?>

  // Builds the encoded string table from length-prefixed chunks, each XOR-masked with a per-pass key
  init {
    // The table has room for exactly eight chunks across both passes; a ninth would throw
    // ArrayIndexOutOfBoundsException.
    val strings = arrayOfNulls<String>(8)
    var count = 0
    var data = ""
    var length = data.length
    // The first chunk's length comes from this constant. Each later length is read from the
    // character just before that chunk.
    var chunkLength = '\u0005'.code
    // Starts at -1 because the loop increments index before reading, which steps over the length
    // character that precedes every chunk after the first.
    var index = -1
    var key = 29
    var pass = 0
    // Runs two passes, one per data string, each with its own key and first chunk length; the loop
    // breaks after the second pass.
    while (true) {
      if (length > 0) {
      index++
      val chars = data.substring(index, index + chunkLength).toCharArray()
      for (j in chars.indices) {
        // The mask repeats every seven positions within a chunk and is XORed with the pass key, so
        // one character value decodes differently by position and pass.
        val mask = when (j % 7) {
          0 -> 95
          1 -> 67
          2 -> 22
          3 -> 90
          4 -> 112
          5 -> 46
          else -> 76
        }
        chars[j] = (chars[j].code xor (key xor mask)).toChar()
      }
      strings[count++] = String(chars).intern()
      index += chunkLength
      // Once index reaches the end of the data, the current pass ends.
      if (index < length) {
        chunkLength = data[index].code
        continue
      }
      }
      // Loads the second data string and resets index, length and key so that the same loop
      // decodes it.
      if (pass == 0) {
        pass = 1
        data = ""
        length = data.length
        chunkLength = 'C'.code
        index = -1
        key = 54
        continue
      }
      break
    }
    encodedStrings = strings
  }

  /**
   * Cache that parallels encodedStrings slot for slot; null means the slot has not been decoded
   * yet.
   */
  private val decodedStrings = arrayOfNulls<String>(8)

  private val logger = Logger.getInstance(ForwardedPortValidator::class.java)
  /**
   * The branches are tested in order, so a configuration that matches several predicates takes the
   * first. An unrecognised kind throws IllegalStateException with the class name appended. The
   * also block logs the result, null included, only when debug is enabled and never changes what
   * is returned.
   */
  fun validatePort(ports: List<ForwardedPort>, port: ForwardedPort) : PortForwardingResult? {
    val portForwardingConfiguration = port.configuration
    return when {
      isGlobalForwardedPort(portForwardingConfiguration) -> validateDirectPort(ports, port)
      isPerClientDirectForwardedPort(portForwardingConfiguration) -> validateDirectPort(ports, port)
      isPerClientReversedForwardedPort(portForwardingConfiguration) -> validateReversePort(ports, port)
      isExposedPort(portForwardingConfiguration) -> validateExposedPort(port)
      else -> error(decodeString(600824880 + (-8068).toChar().code, 600955950 - (-962).toChar().code,
                                 46661125581547L.toInt()) + portForwardingConfiguration::class.simpleName)
    }.also {
      if (logger.isDebugEnabled) {
        logger.debug(decodeString(600824880 + (-8067).toChar().code, 600824880 + (-13818).toChar().code,
                                  46661125581547L.toInt()) + it, null)
      }
    }
  }

  /**
   * IntRange bounds are inclusive, so both endpoints of validPortsRange are accepted. Every other
   * number yields PortOutOfValidRange carrying the number and the range.
   */
  fun validatePortInRange(portNumber: Int): PortForwardingResult? {
    val range: IntRange = PortForwardingConfiguration.validPortsRange
    if (portNumber !in range) {
      return PortForwardingResult.PortOutOfValidRange(portNumber, PortForwardingConfiguration.validPortsRange)
    }

    return null
  }

  private fun validateDirectPort(ports: List<ForwardedPort>, forwardedPort: ForwardedPort): PortForwardingResult? {
    val configuration = forwardedPort.configuration

    // A caller passing any other kind of configuration gets an IllegalArgumentException.
    require(isGlobalForwardedPort(configuration) || isPerClientDirectForwardedPort(configuration)) {
      decodeString(-832556640 + (-21556).toChar().code, -832556640 + (-28780).toChar().code,
                   122629073718061L.toInt()) + configuration.javaClass.simpleName
    }

    val targetPortNumber = forwardedPort.targetPortNumber
    // Runs the range check first, so out-of-range numbers never reach the list lookups.
    validatePortInRange(targetPortNumber)?.let { return it }

    // Any existing backend-forwarded entry with the same target number makes this a duplicate.
    if (ForwardedPortsFilter.filterBackendForwardedPorts(ports, targetPortNumber).isNotEmpty()) {
      return PortForwardingResult.PortAlreadyForwarded(targetPortNumber)
    }

    if (isBackendCyclicForwarding(ports, targetPortNumber)) {
      return PortForwardingResult.CyclicForwardingError(targetPortNumber)
    }

    return null
  }

  /**
   * Mirrors validateDirectPort for reversed ports, but looks up duplicates and cycles on the
   * frontend side.
   */
  private fun validateReversePort(ports: List<ForwardedPort>, forwardedPort: ForwardedPort): PortForwardingResult? {
    val configuration = forwardedPort.configuration
    require(isPerClientReversedForwardedPort(configuration)) {
      decodeString(-998753400 - 14446, -998753400 + 10235,
                   107695306184026L.toInt()) + configuration.javaClass.simpleName
    }
    val targetPortNumber = forwardedPort.targetPortNumber

    validatePortInRange(targetPortNumber)?.let { return it }

    if (ForwardedPortsFilter.filterFrontendForwardedPorts(ports, targetPortNumber).isNotEmpty()) {
      return PortForwardingResult.PortAlreadyForwarded(targetPortNumber)
    }

    if (isFrontendCyclicForwarding(ports, targetPortNumber)) {
      return PortForwardingResult.CyclicForwardingError(targetPortNumber)
    }

    return null
  }

  /**
   * Takes no port list, so only the range is checked; duplicates and cycles are not examined for
   * exposed ports.
   */
  private fun validateExposedPort(forwardedPort: ForwardedPort): PortForwardingResult? {
    val configuration = forwardedPort.configuration
    require(isExposedPort(configuration)) {
      decodeString(-131070000 + (-31165).toChar().code, -131070000 + (-6781).toChar().code,
                   10350740150352L.toInt()) + configuration::class.simpleName
    }
    val targetPortNumber = forwardedPort.targetPortNumber

    return validatePortInRange(targetPortNumber)
  }

  /**
   * True when the number closes a loop in either direction; the backend check runs first and
   * short-circuits.
   */
  private fun isCyclicForwarding(ports: List<ForwardedPort>, portNumber: Int): Boolean {
    return when {
      isBackendCyclicForwarding(ports, portNumber) -> true
      isFrontendCyclicForwarding(ports, portNumber) -> true
      else -> false
    }
  }

  /**
   * Collects direct ports whose target is portNumber and reversed ports whose counterpart is
   * portNumber. Each early return skips the nested scan when one side is empty. The nested any
   * stops at the first matching pair.
   */
  private fun isBackendCyclicForwarding(ports: List<ForwardedPort>, portNumber: Int): Boolean {
    val filteredDirectPorts = ForwardedPortsFilter.filterForwardedPortsByTargetPortNumber(
      ports,
      portDirectionType = PortDirectionType.DIRECT,
      portNumber
    )
    if (filteredDirectPorts.isEmpty()) return false
    val filteredReversePorts = ForwardedPortsFilter.filterForwardedPortsByCounterpartPortNumber(
      ports,
      portDirectionType = PortDirectionType.REVERSED,
      portNumber
    )
    if (filteredReversePorts.isEmpty()) return false

    return filteredDirectPorts.any { directPort ->
      filteredReversePorts.any { reversePort ->
        isPortsCauseCyclicForwarding(directPort, reversePort)
      }
    }
  }

  /**
   * Same search as the backend case with the roles swapped: direct ports are matched by
   * counterpart and reversed ports by target.
   */
  private fun isFrontendCyclicForwarding(ports: List<ForwardedPort>, portNumber: Int): Boolean {
    val filteredDirectPorts = ForwardedPortsFilter.filterForwardedPortsByCounterpartPortNumber(
      ports,
      portDirectionType = PortDirectionType.DIRECT,
      portNumber
    )
    if (filteredDirectPorts.isEmpty()) return false
    val filteredReversePorts = ForwardedPortsFilter.filterForwardedPortsByTargetPortNumber(
      ports,
      portDirectionType = PortDirectionType.REVERSED,
      portNumber
    )
    if (filteredReversePorts.isEmpty()) return false

    return filteredDirectPorts.any { directPort ->
      filteredReversePorts.any { reversePort ->
        isPortsCauseCyclicForwarding(directPort, reversePort)
      }
    }
  }

  /**
   * A pair loops when each port's target is the other's counterpart. For example, a direct port
   * with target 8080 and counterpart 3000 paired with a reversed port with target 3000 and
   * counterpart 8080 gives true. Changing either number gives false.
   */
  private fun isPortsCauseCyclicForwarding(directPort: ForwardedPort, reversePort: ForwardedPort): Boolean =
    directPort.targetPortNumber == reversePort.counterpartPortNumber
      && directPort.counterpartPortNumber == reversePort.targetPortNumber

  // Decodes an entry of the string table on first use and caches it
  private fun decodeString(id: Int, seed: Int, key: Int): String {
    // Combines the id and key with a fixed constant and masks the result to 16 bits. The slot must
    // land in 0 to 7, or indexing the arrays throws.
    val slot = (id xor key xor 0x1645) and 0xffff
    if (decodedStrings[slot] == null) {
      // An empty table entry returns an empty string without caching, so later calls look again.
      val chars = (encodedStrings[slot] ?: return "").toCharArray()
      // Picks a one-byte shift from the low byte of the first encoded character.
      val shift = when (chars[0].code and 0xff) {
        0 -> 226; 1 -> 249; 2 -> 182; 3 -> 250; 4 -> 85; 5 -> 53; 6 -> 237; 7 -> 45
        8 -> 23; 9 -> 211; 10 -> 207; 11 -> 90; 12 -> 58; 13 -> 40; 14 -> 247; 15 -> 196
        16 -> 21; 17 -> 78; 18 -> 2; 19 -> 252; 20 -> 234; 21 -> 167; 22 -> 30; 23 -> 177
        24 -> 128; 25 -> 229; 26 -> 185; 27 -> 193; 28 -> 120; 29 -> 129; 30 -> 95; 31 -> 127
        32 -> 94; 33 -> 147; 34 -> 223; 35 -> 126; 36 -> 20; 37 -> 156; 38 -> 142; 39 -> 14
        40 -> 77; 41 -> 169; 42 -> 34; 43 -> 164; 44 -> 236; 45 -> 173; 46 -> 91; 47 -> 190
        48 -> 148; 49 -> 160; 50 -> 203; 51 -> 124; 52 -> 48; 53 -> 135; 54 -> 206; 55 -> 106
        56 -> 151; 57 -> 101; 58 -> 82; 59 -> 238; 60 -> 35; 61 -> 202; 62 -> 174; 63 -> 4
        64 -> 155; 65 -> 41; 66 -> 38; 67 -> 138; 68 -> 29; 69 -> 28; 70 -> 104; 71 -> 139
        72 -> 60; 73 -> 140; 74 -> 219; 75 -> 175; 76 -> 0; 77 -> 13; 78 -> 107; 79 -> 39
        80 -> 46; 81 -> 92; 82 -> 132; 83 -> 81; 84 -> 158; 85 -> 93; 86 -> 33; 87 -> 97
        88 -> 212; 89 -> 153; 90 -> 253; 91 -> 61; 92 -> 181; 93 -> 235; 94 -> 87; 95 -> 49
        96 -> 6; 97 -> 9; 98 -> 141; 99 -> 55; 100 -> 12; 101 -> 240; 102 -> 11; 103 -> 8
        104 -> 166; 105 -> 137; 106 -> 195; 107 -> 144; 108 -> 27; 109 -> 7; 110 -> 170; 111 -> 57
        112 -> 244; 113 -> 108; 114 -> 215; 115 -> 22; 116 -> 69; 117 -> 186; 118 -> 216; 119 -> 111
        120 -> 189; 121 -> 136; 122 -> 86; 123 -> 56; 124 -> 66; 125 -> 245; 126 -> 187; 127 -> 26
        128 -> 123; 129 -> 208; 130 -> 220; 131 -> 19; 132 -> 3; 133 -> 231; 134 -> 18; 135 -> 42
        136 -> 68; 137 -> 201; 138 -> 184; 139 -> 150; 140 -> 71; 141 -> 103; 142 -> 62; 143 -> 1
        144 -> 17; 145 -> 179; 146 -> 168; 147 -> 176; 148 -> 218; 149 -> 221; 150 -> 115; 151 -> 165
        152 -> 171; 153 -> 197; 154 -> 84; 155 -> 157; 156 -> 183; 157 -> 64; 158 -> 80; 159 -> 119
        160 -> 204; 161 -> 63; 162 -> 74; 163 -> 198; 164 -> 88; 165 -> 43; 166 -> 109; 167 -> 134
        168 -> 102; 169 -> 70; 170 -> 73; 171 -> 76; 172 -> 145; 173 -> 210; 174 -> 239; 175 -> 122
        176 -> 154; 177 -> 214; 178 -> 51; 179 -> 225; 180 -> 59; 181 -> 242; 182 -> 217; 183 -> 112
        184 -> 209; 185 -> 100; 186 -> 75; 187 -> 117; 188 -> 149; 189 -> 161; 190 -> 228; 191 -> 133
        192 -> 121; 193 -> 15; 194 -> 89; 195 -> 146; 196 -> 246; 197 -> 83; 198 -> 98; 199 -> 162
        200 -> 213; 201 -> 65; 202 -> 24; 203 -> 143; 204 -> 230; 205 -> 10; 206 -> 131; 207 -> 233
        208 -> 52; 209 -> 125; 210 -> 67; 211 -> 110; 212 -> 194; 213 -> 243; 214 -> 99; 215 -> 113
        216 -> 96; 217 -> 248; 218 -> 200; 219 -> 130; 220 -> 79; 221 -> 47; 222 -> 118; 223 -> 222
        224 -> 44; 225 -> 224; 226 -> 232; 227 -> 192; 228 -> 16; 229 -> 178; 230 -> 5; 231 -> 25
        232 -> 163; 233 -> 50; 234 -> 188; 235 -> 105; 236 -> 191; 237 -> 114; 238 -> 159; 239 -> 241
        240 -> 152; 241 -> 254; 242 -> 199; 243 -> 37; 244 -> 255; 245 -> 54; 246 -> 72; 247 -> 251
        248 -> 31; 249 -> 227; 250 -> 180; 251 -> 116; 252 -> 172; 253 -> 32; 254 -> 36
        else -> 205
      }
      // The low and second bytes of seed xor key each become a starting state, reduced by the
      // shift modulo 256; the if adds 256 back when the subtraction goes negative.
      val mixed = seed xor key
      var low = (mixed and 0xff) - shift
      if (low < 0) {
        low += 256
      }
      var high = ((mixed and 0xffff) ushr 8) - shift
      if (high < 0) {
        high += 256
      }
      // Even positions use the low state and odd positions the high state. After each character,
      // the state is rotated right by 3 within 8 bits and XORed with the decoded character. For
      // example, a state of 1 rotates to 32, so every output depends on the ones before it.
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor low).toChar()
          low = (((low ushr 3) or (low shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor high).toChar()
          high = (((high ushr 3) or (high shl 5)) xor chars[j].code) and 0xff
        }
      }
      decodedStrings[slot] = String(chars).intern()
    }
    // Non-null here because the branch above either filled the slot or already returned.
    return decodedStrings[slot]!!
  }
}
