package com.jetbrains.rdserver.portForwarding.utils

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.util.SystemInfo
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Experimental @ApiStatus.Internal object LsofInfoUtil {
  // Packed string table and the cache of its resolved entries
  private val encryptedStrings: Array<String?> = arrayOfNulls(22)
  private val decodedStrings: Array<String?> = arrayOfNulls(22)

  init {
    val count = unpackStrings("", 16, 63, encryptedStrings, 0)
    unpackStrings("", 3, 25, encryptedStrings, count)
  }

  /**
   * Checks that `lsof` utility is available in the system.
   *
   * @return `true` if `lsof` is available, `false` otherwise.
   */
  private suspend fun isLsofAvailable(): Boolean {
    val runtime = Runtime.getRuntime()
    val exitValue: Int = try {
      withContext(Dispatchers.IO) {
        runtime.exec(arrayOf("which", "lsof")).waitFor()
      }
    }
    catch (e: IOException) {
      logger<LsofInfoUtil>().warn(decodeString(1462809491, -1462823330, -1462816843), e)
      return false
    }
    return exitValue == 0
  }

  /**
   * Retrieves the list of Process IDs (PIDs) using a specific port on a Linux machine.
   *
   * @param port The port number for which the associated PIDs are to be retrieved.
   * @return A list of PIDs currently using the specified port, or null if the retrieval fails or the operating system is not supported.
   */
  suspend fun getPidsUsingPort(port: Int): List<Int>? {
    if (!SystemInfo.isLinux) {
      logger<LsofInfoUtil>().info(decodeString(-1253709531, -1253716513, 1253733638))
      return null
    }
    if (!isLsofAvailable()) {
      logger<LsofInfoUtil>().info(decodeString(-1253709532, 1253734760, 1253733638))
      return null
    }

    val command: String = decodeString(-1253709529, 1253727411, 1253733638) + port

    val output: String? = withContext(Dispatchers.IO) { getOutputInOneMinute(command) }

    if (output == null) return null

    return output.split("\n")
      .asSequence()
      .filter { it.contains(decodeString(-1130370632, 1130383490, 1130395021)) }
      .map { line ->
        line.split(decodeString(-753148311, -753159828, 753156698).toRegex())
          .firstOrNull { it.isNotEmpty() && it.all(Char::isDigit) }
        ?: throw NoSuchElementException(decodeString(-753148312, 753160198, 753156698))
      }
      .map { it.trim() }
      .filter { it.isNotBlank() }
      .mapNotNull { it.toIntOrNull() }
      .toList()
  }

  /**
   * Executes a command and waits for it to complete within one minute.
   *
   * @param command The command to execute.
   * @return The standard output of the executed command, or null if the command times out.
   */
  internal fun getOutputInOneMinute(command: String): String? = getOutputInNSeconds(command, 60)

  /**
   * Executes a command and waits for it to complete within a specified time period.
   *
   * @param command The command to execute.
   * @param seconds The maximum number of seconds to wait for the command to complete.
   * @return The standard output of the executed command, or null if the command times out.
   */
  private fun getOutputInNSeconds(command: String, seconds: Long): String? {
    val process: Process = Runtime.getRuntime().exec(command)

    if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
      thisLogger().warn(decodeString(-1370765260, -1370758575, 1370772507) + command +
                        decodeString(-1370765259, 1370770539, 1370772507) + seconds +
                        decodeString(-1370765258, 1370761713, 1370772507))
      process.destroyForcibly()
      return null
    }

    val exitCode = process.exitValue()
    if (exitCode != 0) {
      thisLogger().warn(command + decodeString(-1370765257, 1370780926, 1370772507) + exitCode)
    }

    // Read stdout and stderr
    val stdoutString = process.inputStream.readAllBytes().decodeToString()
    thisLogger().info(command + decodeString(-1370765263, 1370755212, 1370772507) + stdoutString)

    val stderrString = process.errorStream.readAllBytes().decodeToString()
    thisLogger().info(command + decodeString(-1370765261, -1370772649, 1370772507) + stderrString.length +
                      decodeString(-1370765268, -1370766425, 1370772507) + stderrString)

    return stdoutString
  }

  // Splits a length-prefixed packed blob into table entries, starting at [start]; returns the next free index
  private fun unpackStrings(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
    if (blob.isEmpty()) return start
    var count = start
    var length = firstLength
    var position = -1
    while (true) {
      position++
      val chars = blob.substring(position, position + length).toCharArray()
      for (i in chars.indices) {
        val salt = when (i % 7) {
          0 -> 25
          1 -> 84
          2 -> 39
          3 -> 105
          4 -> 34
          5 -> 45
          else -> 123
        }
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
      }
      target[count++] = String(chars).intern()
      position += length
      if (position >= blob.length) return count
      length = blob[position].code
    }
  }

  // Resolves an entry of the packed string table, caching the result
  private fun decodeString(id: Int, keyBits: Int, seed: Int): String {
    val index = (id xor seed xor 0xffff9c27.toInt()) and 0xffff
    decodedStrings[index]?.let { return it }
    val chars = (encryptedStrings[index] ?: return "").toCharArray()
    val shift = when (chars[0].code and 0xff) {
      0 -> 119
      1 -> 234
      2 -> 165
      3 -> 140
      4 -> 163
      5 -> 83
      6 -> 92
      7 -> 98
      8 -> 68
      9 -> 77
      10 -> 213
      11 -> 199
      12 -> 156
      13 -> 247
      14 -> 112
      15 -> 59
      16 -> 206
      17 -> 177
      18 -> 86
      19 -> 172
      20 -> 101
      21 -> 75
      22 -> 193
      23 -> 235
      24 -> 19
      25 -> 182
      26 -> 126
      27 -> 5
      28 -> 46
      29 -> 102
      30 -> 7
      31 -> 222
      32 -> 120
      33 -> 252
      34 -> 4
      35 -> 70
      36 -> 232
      37 -> 158
      38 -> 134
      39 -> 39
      40 -> 202
      41 -> 237
      42 -> 216
      43 -> 244
      44 -> 154
      45 -> 169
      46 -> 153
      47 -> 176
      48 -> 198
      49 -> 27
      50 -> 141
      51 -> 56
      52 -> 180
      53 -> 95
      54 -> 15
      55 -> 28
      56 -> 150
      57 -> 242
      58 -> 13
      59 -> 115
      60 -> 21
      61 -> 91
      62 -> 224
      63 -> 37
      64 -> 116
      65 -> 240
      66 -> 162
      67 -> 54
      68 -> 48
      69 -> 18
      70 -> 117
      71 -> 251
      72 -> 181
      73 -> 105
      74 -> 221
      75 -> 0
      76 -> 215
      77 -> 55
      78 -> 90
      79 -> 114
      80 -> 52
      81 -> 135
      82 -> 144
      83 -> 17
      84 -> 138
      85 -> 62
      86 -> 66
      87 -> 93
      88 -> 26
      89 -> 231
      90 -> 178
      91 -> 217
      92 -> 220
      93 -> 187
      94 -> 108
      95 -> 24
      96 -> 230
      97 -> 124
      98 -> 131
      99 -> 236
      100 -> 65
      101 -> 67
      102 -> 239
      103 -> 204
      104 -> 161
      105 -> 61
      106 -> 23
      107 -> 33
      108 -> 157
      109 -> 188
      110 -> 171
      111 -> 192
      112 -> 128
      113 -> 85
      114 -> 183
      115 -> 103
      116 -> 123
      117 -> 99
      118 -> 179
      119 -> 76
      120 -> 255
      121 -> 130
      122 -> 238
      123 -> 35
      124 -> 145
      125 -> 159
      126 -> 142
      127 -> 45
      128 -> 111
      129 -> 191
      130 -> 146
      131 -> 110
      132 -> 121
      133 -> 94
      134 -> 166
      135 -> 72
      136 -> 168
      137 -> 149
      138 -> 69
      139 -> 6
      140 -> 155
      141 -> 53
      142 -> 2
      143 -> 194
      144 -> 226
      145 -> 44
      146 -> 71
      147 -> 189
      148 -> 148
      149 -> 32
      150 -> 42
      151 -> 133
      152 -> 30
      153 -> 87
      154 -> 243
      155 -> 22
      156 -> 205
      157 -> 200
      158 -> 64
      159 -> 167
      160 -> 88
      161 -> 233
      162 -> 129
      163 -> 84
      164 -> 43
      165 -> 12
      166 -> 109
      167 -> 209
      168 -> 29
      169 -> 107
      170 -> 11
      171 -> 57
      172 -> 245
      173 -> 106
      174 -> 41
      175 -> 97
      176 -> 147
      177 -> 81
      178 -> 229
      179 -> 139
      180 -> 254
      181 -> 34
      182 -> 58
      183 -> 9
      184 -> 118
      185 -> 78
      186 -> 16
      187 -> 143
      188 -> 175
      189 -> 73
      190 -> 227
      191 -> 195
      192 -> 173
      193 -> 225
      194 -> 51
      195 -> 212
      196 -> 89
      197 -> 74
      198 -> 38
      199 -> 218
      200 -> 47
      201 -> 160
      202 -> 190
      203 -> 223
      204 -> 197
      205 -> 82
      206 -> 100
      207 -> 79
      208 -> 203
      209 -> 122
      210 -> 246
      211 -> 40
      212 -> 96
      213 -> 170
      214 -> 63
      215 -> 241
      216 -> 104
      217 -> 249
      218 -> 207
      219 -> 219
      220 -> 127
      221 -> 3
      222 -> 49
      223 -> 36
      224 -> 185
      225 -> 210
      226 -> 10
      227 -> 248
      228 -> 132
      229 -> 25
      230 -> 250
      231 -> 136
      232 -> 228
      233 -> 253
      234 -> 151
      235 -> 211
      236 -> 1
      237 -> 152
      238 -> 214
      239 -> 201
      240 -> 60
      241 -> 20
      242 -> 31
      243 -> 125
      244 -> 50
      245 -> 137
      246 -> 80
      247 -> 186
      248 -> 14
      249 -> 208
      250 -> 196
      251 -> 113
      252 -> 184
      253 -> 8
      254 -> 174
      else -> 164
    }
    val mixed = keyBits xor seed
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
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
      }
      else {
        chars[i] = (chars[i].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
      }
    }
    val decoded = String(chars).intern()
    decodedStrings[index] = decoded
    return decoded
  }
}
