/*
 * Coordinates confirmation of one connection request that may arrive over several client wires.
 * The first call to accept asks the handler once, and the handler later completes stateFuture.
 * When a state arrives, resultFuture is completed with a chosen wire and that state, and each
 * future returned by accept turns the shared pair into a ConnectionResult for its own wire. The
 * lifetime ends once the chosen wire leaves the pending or active state, or at once when there is
 * no wire, and its termination passes the confirmer back to the handler on the application thread.
 * Debug messages are built from a string table that is filled when the class loads and decoded one
 * entry at a time.
 */
package com.jetbrains.rdserver.access

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.util.application
import com.jetbrains.codeWithMe.auth.ConnectionToken
import com.jetbrains.rd.platform.codeWithMe.connection.ActiveWireState
import com.jetbrains.rd.platform.codeWithMe.connection.ClientWire
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectionResult
import com.jetbrains.rd.platform.codeWithMe.connection.PendingWireState
import com.jetbrains.rd.platform.util.delayFuture
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.connection.ConfirmationHandler
import com.jetbrains.rdserver.connection.ConnectionRequest
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Confirms a single incoming connection.
 *
 * The [ConfirmationHandler] is asked for confirmation once, and every wire passed to [accept]
 * gets its result from the confirmed state.
 */
class ConnectionConfirmer(
  val handler: ConfirmationHandler,
  val request: ConnectionRequest,
  private val allowGuest: Boolean
) {
  companion object {
    /**
     * Holds 22 encoded entries, written in order by the init block and shared by every instance;
     * slots that are never written stay null.
     */
    private val stringTable = arrayOfNulls<String>(22)

    /**
     * Runs parallel to stringTable and holds each entry after it is first decoded.
     */
    private val stringCache = arrayOfNulls<String>(22)

    init {
      // Fills the string table from two packed blocks of encoded segments
      var data = ""
      var dataLength = data.length
      // The first segment of the first block has a fixed length of 17. Every later segment takes
      // its length from the character that follows the previous segment.
      var segmentLength = 17
      var xorKey = 50
      var lastBlock = false
      // Starts at -1 because the loop increments first. For example, the first segment covers
      // 0..16, offset then becomes 17 (the length character), and the next increment moves it to
      // 18, where the next segment starts.
      var offset = -1
      var count = 0
      while (true) {
        offset++
        if (dataLength > 0) {
        val chars = data.substring(offset, offset + segmentLength).toCharArray()
        for (j in chars.indices) {
          // Each character is XORed with the block key combined with blockKey(j % 7), so the
          // per-position key repeats every seven characters.
          chars[j] = (chars[j].code xor (xorKey xor blockKey(j % 7))).toChar()
        }
        // count keeps rising across both blocks, so both blocks fill the same table one after the
        // other.
        stringTable[count++] = String(chars).intern()
        offset += segmentLength
        if (offset < dataLength) {
          segmentLength = data[offset].code
          continue
        }
        }
        // The second pass sets lastBlock, so at most two blocks are ever read.
        if (lastBlock) break
        // Switches to the second block, which has its own first-segment length and key, and
        // restarts the offset at -1.
        data = ""
        dataLength = data.length
        segmentLength = 36
        xorKey = 72
        lastBlock = true
        offset = -1
      }
    }

    private val logger: Logger = Logger.getInstance(ConnectionConfirmer::class.java)

    /**
     * Positions 0 to 5 have their own values; position 6 falls through to the else value.
     */
    private fun blockKey(position: Int): Int = when (position) {
      0 -> 99; 1 -> 56; 2 -> 57; 3 -> 53; 4 -> 51; 5 -> 107
      else -> 86
    }

    /**
     * Only the low 8 bits of a character are passed in, so the else branch is reached only for
     * 255.
     */
    private fun byteKey(value: Int): Int = when (value) {
      0 -> 190; 1 -> 6; 2 -> 79; 3 -> 47; 4 -> 231; 5 -> 213; 6 -> 40; 7 -> 223
      8 -> 219; 9 -> 245; 10 -> 192; 11 -> 209; 12 -> 194; 13 -> 38; 14 -> 142; 15 -> 150
      16 -> 112; 17 -> 220; 18 -> 7; 19 -> 92; 20 -> 193; 21 -> 58; 22 -> 175; 23 -> 18
      24 -> 145; 25 -> 3; 26 -> 248; 27 -> 159; 28 -> 156; 29 -> 124; 30 -> 108; 31 -> 23
      32 -> 207; 33 -> 143; 34 -> 91; 35 -> 226; 36 -> 64; 37 -> 225; 38 -> 9; 39 -> 136
      40 -> 229; 41 -> 14; 42 -> 101; 43 -> 238; 44 -> 118; 45 -> 195; 46 -> 212; 47 -> 90
      48 -> 166; 49 -> 158; 50 -> 235; 51 -> 199; 52 -> 107; 53 -> 102; 54 -> 93; 55 -> 198
      56 -> 116; 57 -> 167; 58 -> 69; 59 -> 104; 60 -> 251; 61 -> 184; 62 -> 129; 63 -> 171
      64 -> 135; 65 -> 25; 66 -> 153; 67 -> 203; 68 -> 95; 69 -> 114; 70 -> 5; 71 -> 26
      72 -> 54; 73 -> 233; 74 -> 72; 75 -> 21; 76 -> 189; 77 -> 218; 78 -> 45; 79 -> 140
      80 -> 49; 81 -> 247; 82 -> 188; 83 -> 35; 84 -> 234; 85 -> 36; 86 -> 162; 87 -> 41
      88 -> 51; 89 -> 127; 90 -> 123; 91 -> 63; 92 -> 134; 93 -> 168; 94 -> 230; 95 -> 27
      96 -> 243; 97 -> 161; 98 -> 182; 99 -> 131; 100 -> 130; 101 -> 4; 102 -> 176; 103 -> 37
      104 -> 177; 105 -> 227; 106 -> 163; 107 -> 157; 108 -> 221; 109 -> 46; 110 -> 28; 111 -> 147
      112 -> 228; 113 -> 133; 114 -> 103; 115 -> 149; 116 -> 85; 117 -> 78; 118 -> 31; 119 -> 2
      120 -> 24; 121 -> 115; 122 -> 204; 123 -> 215; 124 -> 48; 125 -> 244; 126 -> 29; 127 -> 126
      128 -> 59; 129 -> 0; 130 -> 216; 131 -> 106; 132 -> 214; 133 -> 196; 134 -> 68; 135 -> 119
      136 -> 200; 137 -> 253; 138 -> 44; 139 -> 82; 140 -> 74; 141 -> 146; 142 -> 33; 143 -> 239
      144 -> 65; 145 -> 197; 146 -> 113; 147 -> 100; 148 -> 160; 149 -> 202; 150 -> 66; 151 -> 56
      152 -> 201; 153 -> 144; 154 -> 173; 155 -> 236; 156 -> 155; 157 -> 39; 158 -> 224; 159 -> 16
      160 -> 105; 161 -> 1; 162 -> 73; 163 -> 97; 164 -> 10; 165 -> 241; 166 -> 32; 167 -> 77
      168 -> 96; 169 -> 186; 170 -> 50; 171 -> 62; 172 -> 232; 173 -> 185; 174 -> 42; 175 -> 125
      176 -> 57; 177 -> 174; 178 -> 249; 179 -> 84; 180 -> 61; 181 -> 111; 182 -> 178; 183 -> 169
      184 -> 13; 185 -> 53; 186 -> 76; 187 -> 117; 188 -> 154; 189 -> 86; 190 -> 70; 191 -> 52
      192 -> 141; 193 -> 170; 194 -> 222; 195 -> 208; 196 -> 254; 197 -> 109; 198 -> 98; 199 -> 122
      200 -> 210; 201 -> 15; 202 -> 43; 203 -> 217; 204 -> 110; 205 -> 211; 206 -> 240; 207 -> 19
      208 -> 71; 209 -> 55; 210 -> 151; 211 -> 22; 212 -> 205; 213 -> 30; 214 -> 120; 215 -> 191
      216 -> 250; 217 -> 152; 218 -> 88; 219 -> 246; 220 -> 87; 221 -> 99; 222 -> 206; 223 -> 121
      224 -> 20; 225 -> 187; 226 -> 148; 227 -> 83; 228 -> 132; 229 -> 11; 230 -> 94; 231 -> 60
      232 -> 164; 233 -> 242; 234 -> 75; 235 -> 80; 236 -> 255; 237 -> 34; 238 -> 17; 239 -> 81
      240 -> 179; 241 -> 137; 242 -> 180; 243 -> 67; 244 -> 8; 245 -> 165; 246 -> 12; 247 -> 183
      248 -> 181; 249 -> 172; 250 -> 139; 251 -> 138; 252 -> 128; 253 -> 252; 254 -> 237
      else -> 89
    }

    /**
     * Decodes an entry of the string table and caches the result.
     */
    private fun decryptString(index: Int, key: Int, seed: Int): String {
      // The slot is masked to 16 bits and must fall below 22 to index the tables. Calls from one
      // method share a seed and use indices that differ by small amounts.
      val slot = (index xor seed xor 0xffff9bbe.toInt()) and 0xffff
      if (stringCache[slot] == null) {
        // A slot that was never filled gives an empty string, which is not cached.
        if (stringTable[slot] == null) return ""
        val chars = stringTable[slot]!!.toCharArray()
        // The shift comes from the first character, before that character is itself decoded at j =
        // 0.
        val shift = byteKey(chars[0].code and 0xff)
        val mixed = key xor seed
        // The low byte of key xor seed drives even positions and the high byte drives odd
        // positions, each reduced by shift and wrapped into 0..255. For example, a low byte of 10
        // with a shift of 20 gives -10 + 256 = 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // The key rotates right by 3 within 8 bits and mixes in the decoded character, so each
            // character depends on the earlier ones of the same parity and the characters must be
            // processed in order.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          } else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // The string is interned and cached, so later calls for the same slot skip decoding.
        stringCache[slot] = String(chars).intern()
      }
      return stringCache[slot]!!
    }
  }

  val connectionId: String = request.connectionId

  val remoteName: String = request.remoteName

  /**
   * Its termination triggers the onTermination callback below and stops the advice on the chosen
   * wire's state flow.
   */
  private val lifetimeDefinition = LifetimeDefinition()

  /**
   * Completed by the handler, which receives this future in askForConfirmationIfNeeded.
   */
  private val stateFuture = CompletableFuture<ConnectionState>()

  /**
   * Only the first completion counts. The wire is null for the REJECTED and USER_LIMIT_EXCEEDED
   * states.
   */
  private val resultFuture: CompletableFuture<Pair<ClientWire?, ConnectionState>> = CompletableFuture()

  /**
   * Entries are appended under the list's own monitor in accept, and their order decides the
   * fallback wire in onStateReady.
   */
  private val wires: ArrayList<ClientWire> = ArrayList()

  private val confirmRequested = AtomicBoolean()

  /**
   * Set only by accept, to the first wire whose session reports an active client.
   */
  private var currentWire: ClientWire? = null

  init {
    // Running inside with() attaches onTermination to this confirmer's own lifetime.
    with(lifetimeDefinition) {
      stateFuture.thenAccept { state ->
        when (state) {
          // A null wire makes every pending accept future count as chosen, so every wire receives
          // the same refusal.
          ConnectionState.REJECTED, ConnectionState.USER_LIMIT_EXCEEDED -> resultFuture.complete(null to state)
          else -> if (currentWire == null) {
            // No wire has been chosen yet, give one a moment to arrive
            delayFuture(Duration.ofSeconds(2)).thenAccept { onStateReady(state) }
          } else {
            // Both this path and accept may call onStateReady; the isDone guard there lets only
            // the first call take effect.
            onStateReady(state)
          }
        }
      }
      // Logs the termination, then posts askForConfirmationNow to the application thread with this
      // confirmer.
      onTermination {
        logger.debug { decryptString(-1108039531, -1108028708, 1108030245) + connectionId + decryptString(-1108039532, 1108044500, 1108030245) }
        application.invokeLater {
          handler.askForConfirmationNow(this@ConnectionConfirmer)
        }
      }
    }

    // Watches the chosen wire's state flow for the lifetime. Any state other than pending or
    // active, a missing flow, or a null wire terminates the confirmer.
    resultFuture.handle { result, _ ->
      val wire = result.first
      val flow = wire?.stateFlow
      if (flow != null) flow.advise(lifetimeDefinition.lifetime) {
        when (it) {
          PendingWireState -> {}
          ActiveWireState -> {}
          else -> lifetimeDefinition.terminate()
        }
      }
      else lifetimeDefinition.terminate()
    }
  }

  /**
   * Terminates the confirmer.
   */
  fun terminate() {
    // Triggers the termination callback registered in init.
    lifetimeDefinition.terminate()
  }

  /**
   * Completes the result with the chosen wire (or the first registered one) and the given state,
   * unless the result is already complete.
   */
  private fun onStateReady(state: ConnectionState) {
    if (resultFuture.isDone) return

    // Falls back to the earliest registered wire. If no wire was chosen and none has been
    // registered, first() throws.
    val activeWire = currentWire ?: wires.first()

    logger.debug { decryptString(-1360171224, -1360191295, 1360196756) + activeWire.id + decryptString(-1360171223, -1360169477, 1360196756) + connectionId }
    resultFuture.complete(activeWire to state)
  }

  /**
   * Asks the handler for confirmation; only the first call does so.
   */
  private fun askForConfirmation(connectionRequest: ConnectionRequest, token: ConnectionToken?) {
    // The compareAndSet lets exactly one caller through, even under concurrent calls to accept.
    if (!confirmRequested.compareAndSet(false, true)) return

    handler.askForConfirmationIfNeeded(connectionId, connectionRequest, token, stateFuture)
  }

  /**
   * Checks whether the wire's session reports an active client.
   */
  private fun hasActiveClient(wire: ClientWire): Boolean {
    // A missing session or missing info counts as having no active client.
    val info = wire.session?.info ?: return false
    return info.isActive
  }

  /**
   * Registers a wire and returns a future with the confirmation result for it.
   *
   * A wire with an active client becomes the chosen wire if none is chosen yet;
   * otherwise the first registered wire is used.
   * Wires other than the chosen one get [ConnectionResult.DECLINED].
   */
  fun accept(wire: ClientWire, connectionRequest: ConnectionRequest, token: ConnectionToken?): CompletableFuture<ConnectionResult> {
    // Only the first wire with an active client becomes the chosen wire. Later wires are just
    // registered and fall back to DECLINED.
    if (hasActiveClient(wire) && currentWire == null) {
      logger.debug { decryptString(-1647177807, 1647154642, 1647154185) + wire.id + decryptString(-1647177808, 1647154647, 1647154185) }
      currentWire = wire

      // If the state arrived before this wire did, for example during the two-second wait, the
      // result is completed now.
      if (stateFuture.isDone) {
        logger.debug { decryptString(-1647177793, 1647152392, 1647154185) + stateFuture.get() }
        onStateReady(stateFuture.get())
      }
    }

    synchronized(wires) {
      wires.add(wire)
    }

    logger.debug { decryptString(-1647177795, 1647170329, 1647154185) + wire.id + decryptString(-1647177796, 1647171569, 1647154185) + connectionId }

    // Every call gets this far, but only the first call's request and token reach the handler.
    askForConfirmation(connectionRequest, token)

    // Each caller gets its own derived future, and all of them share one resultFuture.
    return resultFuture.handle { pair, _ ->
      val (chosenWire, state) = pair

      logger.debug { decryptString(-1257301184, 1257296628, 1257275631) + wire.id + decryptString(-1257301181, 1257277731, 1257275631) + chosenWire?.id + decryptString(-1257301182, -1257296229, 1257275631) + state }

      // Compares by identity. For example, with wires A and B, where A is chosen and the state is
      // CONFIRMED, A gets ACCEPTED and B gets DECLINED.
      val isChosen = chosenWire === wire || chosenWire == null
      logger.debug { decryptString(-1257301179, -1257286222, 1257275631) + isChosen }

      if (!isChosen) {
        return@handle ConnectionResult.DECLINED
      }
        // Covers the four ConnectionState values, so the chosen wire always gets a specific
        // result.
        when (state) {
          ConnectionState.REJECTED -> ConnectionResult.USER_DECLINED
          ConnectionState.USER_LIMIT_EXCEEDED -> ConnectionResult.GUEST_LIMIT_REACHED
          ConnectionState.CONFIRMED -> ConnectionResult.ACCEPTED
          ConnectionState.PASSWORD_REQUIRED -> ConnectionResult.PASSWORD_REQUIRED
        }
    }
  }
}
