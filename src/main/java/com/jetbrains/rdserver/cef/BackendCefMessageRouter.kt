/*
 * Routes queries from a browser to an ordered list of CefMessageRouterHandler instances and turns
 * each outcome into an RdCefQueryResponse. handleQuery offers the query to each handler in turn,
 * and the first one that consumes it gets a fresh callback, which is registered in pendingQueries
 * while the coroutine suspends for its result. removeHandler and cancelPending lock the same map
 * to cancel in-flight callbacks by handler or by browser, while handleQuery's finally block
 * removes each entry once its wait ends. Log and cancel texts come from decryptString, which reads
 * a string table built once in the companion and caches each decoded entry.
 */
package com.jetbrains.rdserver.cef

import com.intellij.util.containers.MultiMap
import com.jetbrains.rd.ide.model.RdCefQuery
import com.jetbrains.rd.ide.model.RdCefQueryFailure
import com.jetbrains.rd.ide.model.RdCefQueryResponse
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import org.cef.browser.CefBrowser
import org.cef.browser.CefMessageRouter
import org.cef.handler.CefMessageRouterHandler

/**
 * Router that keeps its own handler list and pending-query bookkeeping instead of delegating them
 * to the base CefMessageRouter; config is only passed on to the superclass.
 */
internal class BackendCefMessageRouter(
    config: CefMessageRouter.CefMessageRouterConfig?,
) : CefMessageRouter(config) {

    /**
     * Registered handlers, asked in order to consume a query.
     */
    private val handlers = CopyOnWriteArrayList<CefMessageRouterHandler>()

    /**
     * Remember pending queries for handlers, so we can cancel them if needed.
     *
     * In case handler removed in flight, and we need to cancel all pending queries.
     * In case browser removed in flight, and we need to reject its pending queries.
     */
    private val pendingQueries = MultiMap<CefMessageRouterHandler, CompletableCefQueryCallback>()

    /**
     * Nothing here owns native resources, so disposal has no work; pending callbacks are not
     * cancelled here and must be cleared through cancelPending or removeHandler.
     */
    override fun dispose() {
        // do nothing
    }

    /**
     * The first flag puts the handler at the head of the list so handleQuery asks it before all
     * others; otherwise it is asked last.
     */
    override fun addHandler(handler: CefMessageRouterHandler, first: Boolean): Boolean {
        if (first) {
            handlers.add(0, handler)
        }
        else {
            handlers.add(handler)
        }

        // Adding never fails, and duplicates are not checked, so the same handler added twice is
        // asked twice per query.
        return true
    }

    override fun removeHandler(handler: CefMessageRouterHandler): Boolean {
        // Long.toInt keeps only the low 32 bits of the literal, and the result is passed to
        // decryptString as its key.
        val key = 91721291022974L.toInt()
        // Removal from the copy-on-write list does not disturb a handleQuery loop that is already
        // iterating, because that loop walks its own snapshot.
        val hasRemoved = handlers.remove(handler)
        if (hasRemoved) {
            // Notify the removed handler that its pending queries are canceled.
            synchronized(pendingQueries) {
                // Cancellation happens under the map's monitor so handleQuery cannot add or remove
                // this handler's callbacks at the same moment; entries are not removed here but by
                // handleQuery's finally block.
                pendingQueries[handler].forEach {
                    it.cancel(decryptString(-2030536440 - 27518, -2030536440 - 30040, key))
                }
            }
        }

        // Callbacks are cancelled only when the handler was actually in the list; for an unknown
        // handler this returns false and touches nothing.
        return hasRemoved
    }

    /**
     * If browser is non-null, it cancels pending queries originating from that browser,
     * otherwise it cancels all pending queries for [handler].
     *
     * If handler is null, it cancels all pending queries, for all handlers.
     */
    override fun cancelPending(browser: CefBrowser?, handler: CefMessageRouterHandler?) {
        // The key is computed before the lock and reused for the cancel message of every matched
        // callback.
        val key = 46970048545L.toInt()
        synchronized(pendingQueries) {
            // Walking the whole map under the lock lets null arguments act as wildcards: a null
            // handler matches every entry and a null browser matches every callback.
            for ((pendingHandler, callbacks) in pendingQueries.entrySet()) {
                // A non-null handler restricts cancellation to that handler's callbacks.
                if (handler != null && handler != pendingHandler) {
                    continue
                }

                callbacks.forEach {
                    // Each callback remembers the browser it was created for, which is compared
                    // here; return@forEach skips only this callback and keeps looping.
                    if (browser != null && browser != it.browser) {
                        return@forEach
                    }

                    it.cancel(decryptString(-274591650 - -20338, 274591650 - 13431, key))
                }
            }
        }
    }

    /**
     * Returns the first consuming handler's response, a failure with code -1 and the cancel
     * message when the callback is cancelled through the router, or a failure with code -1 and no
     * message when no handler consumes the query; coroutine cancellation is passed on as an
     * exception.
     */
    suspend fun handleQuery(browser: CefBrowser, query: RdCefQuery): RdCefQueryResponse? {
        log(browser, query) {
            val key = 36259313535394L.toInt()
            decryptString(1199552640 + (-12834).toChar().code, 1199552640 + (-7066).toChar().code, key) +
                    query.persistent +
                    decryptString(1199552640 + (-12839).toChar().code, -1199552640 + -(-5454).toChar().code, key) +
                    query.request
        }

        // The model frame is converted once and the same object is passed to every handler and to
        // onQueryCanceled.
        val frame = query.frame.fromModel()

        // Handlers are asked in list order, so one added with first = true wins over those added
        // earlier.
        for (handler in handlers) {
            // Each handler gets its own callback, so a handler that declines never shares a
            // callback with the handler that later consumes the query.
            val callback = CompletableCefQueryCallback(browser)

            val consumed = handler.onQuery(
                browser,
                frame,
                query.queryId,
                query.request,
                query.persistent,
                callback,
            )
            if (!consumed) {
                continue // try next handler
            }

            log(browser, query) {
                decryptString(-836750880 - -(-2324).toChar().code, -836750880 - -(-12182).toChar().code,
                              115125761697590L.toInt()) + handler
            }

            // Registering before the wait lets removeHandler and cancelPending find and cancel
            // this callback while the coroutine is suspended.
            synchronized(pendingQueries) {
                pendingQueries.putValue(handler, callback)
            }
            // The coroutine suspends here until the handler completes the callback; only the first
            // consuming handler is ever awaited, and the loop does not go on to the others.
            val response = try {
                callback.await()
            }
            catch (e: CancellationException) {
                handler.onQueryCanceled(browser, frame, query.queryId)

                log(browser, query) {
                    decryptString(-764793450 - -(-217).toChar().code, 764662380 + (-17425).toChar().code,
                                  82067470377796L.toInt())
                }

                throw e
            }
            catch (e: OurCancellationException) {
                handler.onQueryCanceled(browser, frame, query.queryId)

                log(browser, query) {
                    decryptString(1855820130 - 17278, 1855820130 - 9959, 45537099055644L.toInt()) + e.message
                }

                return RdCefQueryFailure(-1, e.message)
            }
            finally {
                // remove pending queries, which could happen for instance if an exception is thrown
                synchronized(pendingQueries) {
                    // Removes only this exact callback, so other in-flight queries of the same
                    // handler stay registered.
                    pendingQueries.remove(handler, callback)
                }
            }

            log(browser, query) {
                decryptString(2097120000 - (-8547).toChar().code, -2097120000 - -(-25183).toChar().code,
                              118740762946436L.toInt()) + response
            }
            // The awaited value is returned as it is, so it may be null when the callback
            // completes with null.
            return response
        } // else no handler consumed the query

        log(browser, query) { decryptString(-880003980 - -13992, 880003980 - 17424, 74370773689594L.toInt()) }
        // Code -1 with a null message marks the case where every handler declined or the list was
        // empty.
        return RdCefQueryFailure(-1, null)
    }

    /**
     * The message provider is a lambda so that the concatenation and its string lookups run only
     * when debug logging is on.
     */
    private fun log(browser: CefBrowser, query: RdCefQuery, messageProvider: () -> String) {
        val key = 58527463799948L.toInt()
        if (!LOG.isDebugEnabled()) {
            return
        }

        // Each line has the browser identifier, then the query id, then the caller's message,
        // joined by three string-table entries.
        LOG.debug(decryptString(-55573680 - -12323, 55573680 - 13324, key) + browser.identifier +
                  decryptString(-55573680 - -12322, 55573680 - 5853, key) + query.queryId +
                  decryptString(-55573680 - -12321, 55573680 - 21915, key) + messageProvider())
    }

    companion object {
        /**
         * Raw table filled by the init block; an entry may stay null, and decryptString then
         * returns an empty string for it.
         */
        private val encodedStrings: Array<String?>
        /**
         * Cache of decoded entries, the same size as the raw table and filled lazily by
         * decryptString.
         */
        private val decodedStrings: Array<String?>

        // Unpacks the string table: each chunk is prefixed by its length and xor-masked.
        init {
            // Room for 18 entries; count is the next free slot and grows by one for each unpacked
            // chunk.
            val strings = arrayOfNulls<String>(18)
            var count = 0
            var packed = ""
            var packedLength = packed.length
            // Starting values for the first pass; after it, the variables are reset with a
            // different chunk length and seed for a second pass.
            var chunkLength = 7
            var position = -1
            var seed = 96
            var secondPass = false
            // Loops over both passes: each pass reads chunks while text remains, then the
            // secondPass flag ends the loop after the second one.
            while (true) {
                position++
                if (packedLength > 0) {
                val chars = packed.substring(position, position + chunkLength).toCharArray()
                var index = 0
                do {
                    // The mask cycles with the index inside the chunk, so the characters at
                    // indexes 0, 7 and 14 all use the same mask.
                    val mask = when (index % 7) {
                        0 -> 22
                        1 -> 108
                        2 -> 86
                        3 -> 76
                        4 -> 38
                        5 -> 74
                        else -> 127
                    }
                    // Each character is xored with the pass seed combined with the cyclic mask.
                    chars[index] = (chars[index].code xor (seed xor mask)).toChar()
                    index++
                } while (index < chars.size)
                // Interning makes later decodes of an equal text share one String instance.
                strings[count++] = String(chars).intern()

                // After a chunk, the character at the new position gives the length of the next
                // chunk, and the loop's position++ then skips past that length character.
                position += chunkLength
                if (position < packedLength) {
                    chunkLength = packed[position].code
                    continue
                }
                }
                // The flag is set only at the end of the first pass, so reaching this check a
                // second time ends unpacking.
                if (secondPass) {
                    break
                }
                // Resets all cursor state so the second pass reads its own packed text from the
                // start, with a new initial chunk length and seed.
                packed = ""
                packedLength = packed.length
                chunkLength = 17
                position = -1
                seed = 95
                secondPass = true
            }
            // Both arrays are assigned exactly once here, as the val declarations require.
            encodedStrings = strings
            decodedStrings = arrayOfNulls(18)
        }

        // Decodes an entry of the string table once and caches the result.
        private fun decryptString(id: Int, seed: Int, key: Int): String {
            // Callers pass id and key as sums whose xor with the constant picks the slot; the mask
            // limits the result to 0..65535, and an index past the 18 entries throws.
            val index = (id xor key xor 0x4ff7) and 0xffff
            // Each slot is decoded at most once; later calls return the cached string.
            if (decodedStrings[index] == null) {
                if (encodedStrings[index] == null) return ""
                val chars = encodedStrings[index]!!.toCharArray()
                // The first character's low byte selects a shift from a fixed byte table, and this
                // shift offsets both running keys.
                val shift = when (chars[0].code and 0xff) {
                    0 -> 137
                    1 -> 68
                    2 -> 200
                    3 -> 131
                    4 -> 236
                    5 -> 201
                    6 -> 106
                    7 -> 209
                    8 -> 158
                    9 -> 121
                    10 -> 29
                    11 -> 104
                    12 -> 19
                    13 -> 187
                    14 -> 224
                    15 -> 178
                    16 -> 88
                    17 -> 92
                    18 -> 129
                    19 -> 237
                    20 -> 155
                    21 -> 204
                    22 -> 160
                    23 -> 62
                    24 -> 244
                    25 -> 227
                    26 -> 161
                    27 -> 79
                    28 -> 148
                    29 -> 49
                    30 -> 162
                    31 -> 253
                    32 -> 133
                    33 -> 191
                    34 -> 164
                    35 -> 30
                    36 -> 146
                    37 -> 245
                    38 -> 46
                    39 -> 140
                    40 -> 157
                    41 -> 159
                    42 -> 170
                    43 -> 124
                    44 -> 57
                    45 -> 250
                    46 -> 93
                    47 -> 7
                    48 -> 116
                    49 -> 147
                    50 -> 238
                    51 -> 54
                    52 -> 186
                    53 -> 139
                    54 -> 210
                    55 -> 4
                    56 -> 58
                    57 -> 45
                    58 -> 70
                    59 -> 126
                    60 -> 47
                    61 -> 208
                    62 -> 3
                    63 -> 185
                    64 -> 22
                    65 -> 143
                    66 -> 10
                    67 -> 11
                    68 -> 40
                    69 -> 233
                    70 -> 130
                    71 -> 61
                    72 -> 243
                    73 -> 105
                    74 -> 141
                    75 -> 89
                    76 -> 255
                    77 -> 9
                    78 -> 15
                    79 -> 184
                    80 -> 193
                    81 -> 72
                    82 -> 172
                    83 -> 13
                    84 -> 35
                    85 -> 94
                    86 -> 194
                    87 -> 173
                    88 -> 177
                    89 -> 207
                    90 -> 78
                    91 -> 91
                    92 -> 218
                    93 -> 56
                    94 -> 223
                    95 -> 251
                    96 -> 168
                    97 -> 76
                    98 -> 198
                    99 -> 222
                    100 -> 12
                    101 -> 190
                    102 -> 219
                    103 -> 16
                    104 -> 254
                    105 -> 214
                    106 -> 51
                    107 -> 36
                    108 -> 34
                    109 -> 166
                    110 -> 248
                    111 -> 80
                    112 -> 138
                    113 -> 128
                    114 -> 112
                    115 -> 202
                    116 -> 18
                    117 -> 83
                    118 -> 228
                    119 -> 97
                    120 -> 25
                    121 -> 125
                    122 -> 99
                    123 -> 21
                    124 -> 48
                    125 -> 220
                    126 -> 118
                    127 -> 226
                    128 -> 67
                    129 -> 149
                    130 -> 24
                    131 -> 8
                    132 -> 179
                    133 -> 28
                    134 -> 213
                    135 -> 53
                    136 -> 229
                    137 -> 182
                    138 -> 230
                    139 -> 252
                    140 -> 31
                    141 -> 171
                    142 -> 134
                    143 -> 197
                    144 -> 32
                    145 -> 225
                    146 -> 234
                    147 -> 103
                    148 -> 23
                    149 -> 59
                    150 -> 167
                    151 -> 85
                    152 -> 38
                    153 -> 77
                    154 -> 142
                    155 -> 114
                    156 -> 152
                    157 -> 71
                    158 -> 120
                    159 -> 102
                    160 -> 75
                    161 -> 95
                    162 -> 14
                    163 -> 127
                    164 -> 192
                    165 -> 235
                    166 -> 100
                    167 -> 87
                    168 -> 113
                    169 -> 123
                    170 -> 217
                    171 -> 37
                    172 -> 241
                    173 -> 136
                    174 -> 52
                    175 -> 215
                    176 -> 17
                    177 -> 82
                    178 -> 115
                    179 -> 20
                    180 -> 50
                    181 -> 0
                    182 -> 109
                    183 -> 101
                    184 -> 65
                    185 -> 74
                    186 -> 86
                    187 -> 55
                    188 -> 64
                    189 -> 203
                    190 -> 110
                    191 -> 163
                    192 -> 206
                    193 -> 145
                    194 -> 211
                    195 -> 221
                    196 -> 154
                    197 -> 144
                    198 -> 5
                    199 -> 216
                    200 -> 66
                    201 -> 107
                    202 -> 42
                    203 -> 98
                    204 -> 151
                    205 -> 81
                    206 -> 111
                    207 -> 96
                    208 -> 156
                    209 -> 39
                    210 -> 247
                    211 -> 117
                    212 -> 205
                    213 -> 176
                    214 -> 122
                    215 -> 108
                    216 -> 2
                    217 -> 41
                    218 -> 180
                    219 -> 6
                    220 -> 231
                    221 -> 1
                    222 -> 26
                    223 -> 150
                    224 -> 119
                    225 -> 165
                    226 -> 232
                    227 -> 44
                    228 -> 181
                    229 -> 135
                    230 -> 84
                    231 -> 196
                    232 -> 60
                    233 -> 240
                    234 -> 189
                    235 -> 195
                    236 -> 174
                    237 -> 169
                    238 -> 199
                    239 -> 153
                    240 -> 132
                    241 -> 239
                    242 -> 175
                    243 -> 242
                    244 -> 27
                    245 -> 63
                    246 -> 69
                    247 -> 249
                    248 -> 43
                    249 -> 246
                    250 -> 73
                    251 -> 33
                    252 -> 90
                    253 -> 183
                    254 -> 188
                    else -> 212
                }
                // The low byte of seed xor key starts the key for even positions, and the next
                // byte starts the key for odd positions.
                val mixed = seed xor key
                // Subtraction can go negative and is wrapped into 0..255; for example a low byte
                // of 10 with shift 137 gives -127, and adding 256 gives 129.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions decode with separate keys that never affect each other.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // After each character, its key is rotated right by three bits within one
                        // byte and xored with the decoded character, so every output depends on
                        // all earlier characters at the same parity.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    }
                    else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // The decoded text is cached in its slot, so the next lookup with the same index
                // skips decoding.
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }
    }
}
