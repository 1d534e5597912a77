/*
 * Serves a CEF browser request by replaying it over a java.net URLConnection and streaming the
 * reply back. processRequest must run first, because it assigns the connection that every other
 * method reads; it also copies the request's headers, method and body onto that connection. CEF
 * then calls getResponseHeaders to take the headers, status, MIME type and length, and calls
 * readResponse repeatedly to pull body bytes. cancel closes whichever stream readResponse would
 * read. Debug log messages come from a companion table of packed strings that decryptString
 * decodes once per slot and caches.
 */
package com.jetbrains.rdserver.cef

import com.jetbrains.rd.platform.codeWithMe.cef.asByteArray
import java.io.BufferedOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import org.cef.callback.CefCallback
import org.cef.handler.CefResourceHandler
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse

class BackendDefaultCefResourceHandler : CefResourceHandler {
  /**
   * Assigned only inside processRequest, so cancel checks isInitialized before touching it; a
   * failed URL parse leaves it unassigned.
   */
  private lateinit var connection: URLConnection

  override fun processRequest(request: CefRequest, callback: CefCallback): Boolean {
    try {
      val url = URL(request.url)
      connection = url.openConnection()

      // getHeaderMap fills the map it is given, and a HashMap keeps one value per name; headers
      // must be copied before the connection opens.
      val headerMap = HashMap<String, String>().apply { request.getHeaderMap(this) }
      headerMap.forEach { (k, v) ->
        connection.setRequestProperty(k, v)
      }

      if (connection is HttpURLConnection) {
        with(connection as HttpURLConnection) {
          // A redirect reaches CEF as the response itself instead of being followed here.
          instanceFollowRedirects = false
          requestMethod = request.method
          val data = request.postData.asByteArray()
          if (data != null) {
            // doOutput must be set before outputStream is requested, and requesting it opens the
            // connection, so the method and headers above have to be set first.
            doOutput = true
            outputStream.buffered().use {
              it.write(data)
            }
          }
        }
      }
    }
    catch (e: IOException) {
      // Any IOException lands here, including a malformed URL or an unsupported method; returning
      // false tells CEF this handler did not take the request.
      LOG.debug(decryptString(-296349270 - -19859, -296349270 - -6659, 50031777700910L.toInt()) + request.url, e)
      return false
    }

    // Tells CEF the response is ready, so it may go on to getResponseHeaders.
    callback.Continue()
    return true
  }

  override fun getResponseHeaders(response: CefResponse, responseLength: IntRef, redirectUrl: StringRef) {
    // In headerFields the status line is stored under a null key and is skipped; a repeated header
    // name has its values joined with ", ", and passing true overwrites any existing value.
    connection.headerFields.forEach { (k,v) ->
      if (k != null) {
        response.setHeaderByName(k, v.joinToString(), true)
      }
    }

    // Reading responseCode may itself perform the exchange, so a failure is logged and reported as
    // status -1; a connection that is not HTTP, such as file or jar, reports 200.
    val status = if (connection is HttpURLConnection) {
      try {
        (connection as HttpURLConnection).responseCode
      }
      catch (e: IOException) {
        LOG.debug(decryptString(-131987490 - -(-25697).toChar().code, 131987490 - (-17111).toChar().code,
                                133139559260257L.toInt()), e)
        -1
      }
    }
    else 200

    response.status = status
    // Drops parameters, so "text/html; charset=UTF-8" becomes "text/html"; the value stays null
    // when no type is known.
    response.mimeType = connection.contentType?.substringBefore(';')
    // URLConnection reports -1 when the length is unknown.
    responseLength.set(connection.contentLength)
  }

  override fun readResponse(dataOut: ByteArray, bytesToRead: Int, bytesRead: IntRef, callback: CefCallback): Boolean {
    // errorStream is non-null only after an HTTP error that carried a body, so error pages are
    // streamed too; otherwise the normal input stream is read, and it returns -1 at end of data.
    val length = try {
      ((connection as? HttpURLConnection)?.errorStream ?: connection.getInputStream()).read(dataOut, 0, bytesToRead)
    } catch (e: IOException) {
      LOG.debug(decryptString(-690083550 - -(-4706).toChar().code, -690083550 - -(-3950).toChar().code,
                              47402864023001L.toInt()), e)
      -1
    }

    // Both 0 and -1 (end of data or a failed read) return false, which ends the body for CEF; the
    // read blocks, so callback is never used.
    if (length > 0) {
      bytesRead.set(length)
      return true
    }
    return false;
  }

  override fun cancel() {
    if (!::connection.isInitialized) return
    // Closes the same stream readResponse chose; an IOException during close is ignored.
    try {
      ((connection as? HttpURLConnection)?.errorStream ?: connection.getInputStream()).close()
    } catch (e: IOException) {

    }
  }

  companion object {
    /**
     * Slots are filled by unpackStrings during class initialization; decodedStrings caches each
     * slot after its first decode.
     */
    private val encodedStrings: Array<String?> = arrayOfNulls(16)
    private val decodedStrings: Array<String?>

    init {
      val count = unpackStrings("", 7, 95, 0)
      // Starts at the count returned by the first call, so the two batches occupy consecutive
      // slots.
      unpackStrings("", 8, 67, count)
      decodedStrings = arrayOfNulls(16)
    }

    // Entries are length-prefixed; the length of the first entry is passed in.
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, start: Int): Int {
      if (packed.isEmpty()) return start
      var count = start
      var length = firstLength
      // Starting at -1 makes the first increment land on 0; for each later entry, the increment
      // skips the length char read at the loop end. For example, with packed length 5 and
      // firstLength 2, the first entry is 0..1, the length is read at 2, and a length of 2 gives
      // the entry 3..4, after which position reaches 5 and the method returns.
      var position = -1
      while (true) {
        position++
        val chars = packed.substring(position, position + length).toCharArray()
        var index = 0
        do {
          // The salt cycles with period 7 over an entry's chars, and each char is XORed with key
          // xor salt.
          val salt = when (index % 7) {
            0 -> 21
            1 -> 59
            2 -> 36
            3 -> 75
            4 -> 59
            5 -> 79
            else -> 124
          }
          chars[index] = (chars[index].code xor (key xor salt)).toChar()
          index++
        } while (index < chars.size)
        // The post-increment makes the returned count the next free slot.
        encodedStrings[count++] = String(chars).intern()
        position += length
        if (position >= packed.length) return count
        length = packed[position].code
      }
    }

    // Decodes the string at the given slot once and caches the result.
    private fun decryptString(id: Int, seed: Int, methodKey: Int): String {
      // Only the low 16 bits of the mixed inputs choose the slot.
      val slot = (id xor methodKey xor 0x316) and 0xffff
      if (decodedStrings[slot] == null) {
        // A slot that was never filled yields an empty string, and nothing is cached for it.
        if (encodedStrings[slot] == null) return ""
        val chars = encodedStrings[slot]!!.toCharArray()
        // The low byte of the first stored char picks an offset from a 256-entry table, with else
        // covering 255.
        val offset = when (chars[0].code and 0xff) {
          0 -> 198
          1 -> 239
          2 -> 11
          3 -> 222
          4 -> 167
          5 -> 90
          6 -> 33
          7 -> 64
          8 -> 235
          9 -> 107
          10 -> 99
          11 -> 214
          12 -> 217
          13 -> 155
          14 -> 49
          15 -> 212
          16 -> 170
          17 -> 1
          18 -> 45
          19 -> 195
          20 -> 18
          21 -> 160
          22 -> 35
          23 -> 37
          24 -> 237
          25 -> 63
          26 -> 40
          27 -> 144
          28 -> 199
          29 -> 146
          30 -> 103
          31 -> 147
          32 -> 15
          33 -> 89
          34 -> 177
          35 -> 189
          36 -> 220
          37 -> 69
          38 -> 143
          39 -> 192
          40 -> 124
          41 -> 140
          42 -> 92
          43 -> 79
          44 -> 13
          45 -> 137
          46 -> 122
          47 -> 120
          48 -> 196
          49 -> 171
          50 -> 249
          51 -> 168
          52 -> 9
          53 -> 108
          54 -> 86
          55 -> 154
          56 -> 188
          57 -> 23
          58 -> 106
          59 -> 244
          60 -> 94
          61 -> 116
          62 -> 121
          63 -> 102
          64 -> 130
          65 -> 245
          66 -> 225
          67 -> 182
          68 -> 7
          69 -> 0
          70 -> 81
          71 -> 243
          72 -> 88
          73 -> 252
          74 -> 232
          75 -> 27
          76 -> 70
          77 -> 85
          78 -> 4
          79 -> 176
          80 -> 131
          81 -> 123
          82 -> 114
          83 -> 148
          84 -> 57
          85 -> 105
          86 -> 104
          87 -> 162
          88 -> 38
          89 -> 207
          90 -> 224
          91 -> 113
          92 -> 32
          93 -> 161
          94 -> 22
          95 -> 125
          96 -> 71
          97 -> 87
          98 -> 254
          99 -> 175
          100 -> 221
          101 -> 80
          102 -> 240
          103 -> 134
          104 -> 76
          105 -> 141
          106 -> 100
          107 -> 91
          108 -> 6
          109 -> 30
          110 -> 29
          111 -> 215
          112 -> 16
          113 -> 119
          114 -> 97
          115 -> 208
          116 -> 24
          117 -> 238
          118 -> 58
          119 -> 216
          120 -> 75
          121 -> 17
          122 -> 25
          123 -> 117
          124 -> 233
          125 -> 135
          126 -> 50
          127 -> 31
          128 -> 54
          129 -> 43
          130 -> 115
          131 -> 253
          132 -> 62
          133 -> 151
          134 -> 82
          135 -> 255
          136 -> 8
          137 -> 236
          138 -> 250
          139 -> 153
          140 -> 26
          141 -> 163
          142 -> 98
          143 -> 96
          144 -> 193
          145 -> 149
          146 -> 184
          147 -> 180
          148 -> 127
          149 -> 110
          150 -> 202
          151 -> 118
          152 -> 201
          153 -> 73
          154 -> 242
          155 -> 159
          156 -> 145
          157 -> 218
          158 -> 139
          159 -> 132
          160 -> 179
          161 -> 42
          162 -> 61
          163 -> 228
          164 -> 183
          165 -> 2
          166 -> 67
          167 -> 164
          168 -> 231
          169 -> 21
          170 -> 186
          171 -> 5
          172 -> 209
          173 -> 14
          174 -> 194
          175 -> 12
          176 -> 52
          177 -> 213
          178 -> 185
          179 -> 28
          180 -> 210
          181 -> 51
          182 -> 229
          183 -> 41
          184 -> 187
          185 -> 36
          186 -> 190
          187 -> 101
          188 -> 251
          189 -> 205
          190 -> 3
          191 -> 219
          192 -> 34
          193 -> 246
          194 -> 150
          195 -> 158
          196 -> 84
          197 -> 142
          198 -> 83
          199 -> 129
          200 -> 178
          201 -> 44
          202 -> 72
          203 -> 112
          204 -> 174
          205 -> 157
          206 -> 19
          207 -> 60
          208 -> 181
          209 -> 241
          210 -> 136
          211 -> 152
          212 -> 234
          213 -> 68
          214 -> 191
          215 -> 211
          216 -> 230
          217 -> 111
          218 -> 95
          219 -> 165
          220 -> 248
          221 -> 173
          222 -> 20
          223 -> 223
          224 -> 169
          225 -> 138
          226 -> 109
          227 -> 166
          228 -> 74
          229 -> 204
          230 -> 156
          231 -> 203
          232 -> 56
          233 -> 133
          234 -> 128
          235 -> 66
          236 -> 93
          237 -> 53
          238 -> 47
          239 -> 59
          240 -> 126
          241 -> 227
          242 -> 247
          243 -> 78
          244 -> 10
          245 -> 206
          246 -> 197
          247 -> 55
          248 -> 172
          249 -> 39
          250 -> 200
          251 -> 46
          252 -> 226
          253 -> 77
          254 -> 48
          else -> 65
        }
        // With mixed 0x1234 and offset 0x10, evenKey is 0x34 - 0x10 = 0x24 and oddKey is 0x12 -
        // 0x10 = 0x02; a negative result such as 0x05 - 0x10 = -11 wraps to 245.
        val mixed = seed xor methodKey
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions keep separate keys, so each char depends on the previously
        // decoded char of the same parity.
        for (index in chars.indices) {
          if (index % 2 == 0) {
            chars[index] = (chars[index].code xor evenKey).toChar()
            // Because infix calls in Kotlin bind left to right, this rotates the key right by 3
            // within 8 bits, then XORs in the decoded char.
            evenKey = ((evenKey ushr 3) or (evenKey shl 5) xor chars[index].code) and 0xff
          }
          else {
            chars[index] = (chars[index].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3) or (oddKey shl 5) xor chars[index].code) and 0xff
          }
        }
        // The result is interned and cached, so later calls for this slot return it without
        // decoding.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
