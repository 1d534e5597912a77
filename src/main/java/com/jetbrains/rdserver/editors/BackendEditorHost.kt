/*
 * Builds an RdPatch that carries the initial text and caret state of the requested text controls
 * for one client session, then schedules markup recovery for the documents and editors involved.
 * The log and assertion messages come from a string table that is unpacked once when the file
 * loads and decoded on demand by decryptString, which caches each result per slot. getEditorStates
 * opens an accumulating session on the session's patch engine and lets the synchronizers write
 * into it. It closes any patch sessions left active, returns the collected patch, and later
 * recovers markup on the application thread.
 */
package com.jetbrains.rdserver.editors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.util.application
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rdserver.daemon.BackendMarkupHost
import com.jetbrains.rdserver.document.toSynchronizerOrNull
import com.jetbrains.rdserver.requests.getEngine

import java.lang.invoke.MethodHandles

// Per-character xor mask applied while unpacking the string blobs
private val CHUNK_XOR = intArrayOf(33, 113, 121, 51, 14, 69, 101)

// Shift selected by the first character of an encrypted string
private val DECRYPT_SHIFTS = intArrayOf(
  3, 86, 208, 139, 121, 234, 150, 225, 25, 10, 247, 172, 66, 163, 148, 207,
  176, 57, 54, 198, 143, 13, 250, 9, 72, 210, 132, 134, 59, 224, 241, 187,
  231, 31, 166, 64, 205, 201, 89, 255, 140, 96, 194, 90, 167, 67, 6, 157,
  60, 5, 47, 154, 145, 51, 136, 246, 213, 85, 149, 8, 199, 192, 80, 107,
  162, 41, 237, 197, 29, 202, 240, 232, 102, 30, 36, 147, 117, 55, 239, 185,
  111, 223, 236, 62, 112, 12, 127, 238, 184, 24, 131, 45, 15, 249, 174, 178,
  175, 206, 95, 94, 40, 153, 252, 52, 17, 128, 100, 114, 141, 78, 233, 82,
  0, 218, 130, 123, 186, 42, 43, 32, 177, 151, 81, 16, 98, 37, 137, 106,
  230, 209, 27, 254, 115, 7, 161, 214, 77, 73, 189, 152, 91, 135, 18, 104,
  170, 119, 165, 146, 142, 168, 200, 173, 222, 228, 235, 109, 226, 242, 79, 182,
  215, 188, 108, 144, 120, 69, 217, 155, 87, 23, 110, 169, 28, 38, 11, 35,
  61, 216, 203, 251, 219, 183, 46, 181, 248, 125, 103, 191, 58, 97, 84, 105,
  101, 49, 20, 75, 99, 34, 195, 171, 253, 244, 56, 124, 93, 190, 116, 65,
  83, 159, 156, 126, 4, 227, 122, 160, 68, 180, 44, 26, 1, 71, 50, 76,
  118, 63, 92, 2, 74, 138, 39, 70, 113, 164, 196, 211, 220, 53, 22, 245,
  33, 221, 133, 193, 129, 204, 21, 229, 243, 179, 212, 158, 88, 19, 14, 48,
)

/**
 * Filled once when the file is initialised; decryptString uses its indices as slots.
 */
private val encryptedStrings: Array<String?> = loadEncryptedStrings()
/**
 * Lazily filled cache parallel to encryptedStrings, so each slot is decoded at most once per
 * result stored.
 */
private val decryptedStrings = arrayOfNulls<String>(17)

internal val LOG: Logger = Logger.getInstance(BackendEditorHost::class.java)

/**
 * Unpacks two blobs of length-prefixed chunks; the first chunk of each blob has a fixed length.
 */
private fun loadEncryptedStrings(): Array<String?> {
  val strings = arrayOfNulls<String>(17)
  var count = 0
  val blobs = arrayOf("", "")
  val firstChunkLengths = intArrayOf(27, 13)
  val blobKeys = intArrayOf(78, 92)
  for (blobIndex in blobs.indices) {
    val data = blobs[blobIndex]
    val blobKey = blobKeys[blobIndex]
    var chunkLength = firstChunkLengths[blobIndex]
    var position = 0
    // An empty blob is skipped before substring is called, so no chunk is read from it.
    if (data.isEmpty()) continue
    while (true) {
      val chars = data.substring(position, position + chunkLength).toCharArray()
      for (i in chars.indices) {
        // The mask index restarts at 0 for each chunk and cycles every 7 characters, combined with
        // that blob's key.
        chars[i] = (chars[i].code xor (blobKey xor CHUNK_XOR[i % 7])).toChar()
      }
      strings[count++] = String(chars).intern()
      position += chunkLength
      if (position >= data.length) break
      // The character after a chunk is read unmasked as the next chunk's length, and position then
      // moves past it.
      chunkLength = data[position].code
      position++
    }
  }
  return strings
}

private fun decryptString(index: Int, seed: Int, key: Int): String {
  // The slot is masked to 16 bits but must still fall within the 17-entry arrays, or the lookup
  // throws.
  val slot = (index xor key xor 0x2fb1) and 0xffff
  decryptedStrings[slot]?.let { return it }
  // An empty slot yields an empty string, and nothing is cached for it.
  if (encryptedStrings[slot] == null) return ""
  val chars = encryptedStrings[slot]!!.toCharArray()
  // The low byte of the first character selects the shift, and that character is itself decoded in
  // the loop below.
  val shift = DECRYPT_SHIFTS[chars[0].code and 0xff]
  val mixed = seed xor key
  var evenKey = (mixed and 0xff) - shift
  // Subtraction may go negative, so 256 is added to stay a byte; for example, a low byte of 10 and
  // a shift of 50 give -40, which becomes 216.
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
      // The next key rotates the byte right by 3 and xors in the decoded character, so even and
      // odd positions each form their own chain.
      evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
    }
    else {
      chars[i] = (chars[i].code xor oddKey).toChar()
      oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
    }
  }
  val result = String(chars).intern()
  decryptedStrings[slot] = result
  return result
}

internal suspend fun getEditorStates(session: ClientAppSession, ids: List<TextControlId>): RdPatch {
  val stringKey = 24661372558018L.toInt()
  assert(ids.isNotEmpty()) { decryptString(-329641050 - 7731, 329641050 + 27780, stringKey) }
  LOG.warn(decryptString(-329641050 - 7732, -329641050 - 34618, stringKey) + session.clientId +
           decryptString(-329641050 - 7733, -329641050 - 13879, stringKey) + ids)

  val patch = try {
    val editorHost = BackendEditorHost.getInstance(session)
    val engine = session.getEngine()
    val reason = decryptString(-329641050 - 7734, 329641050 + 22765, stringKey)

    // An already active patch is only reported, and the accumulating session is still opened.
    if (engine.hasActivePatch) {
      Logger.getInstance(PatchEngine::class.java).error(decryptString(-329641050 - 7728, -329641050 - 29464, stringKey))
    }

    val result = try {
      engine.openAccumulatingSession(false, reason).use { closeable ->
        val token = closeable as RdPatchEngine.ChangeAccumulatingSessionToken
        val logger = Logger.getInstance(MethodHandles.lookup().lookupClass())
        // The first exception stops the loop for the remaining ids and is logged, but the patch
        // gathered so far is still returned.
        runCatching {
          with(token.session.changeScope) {
            ids.forEach { id ->
              val documentSynchronizer = id.documentId.toSynchronizerOrNull(session) ?: return@forEach
              documentSynchronizer.sendInitialTextChange()
              val editorSynchronizer = editorHost.tryGetSynchronizer(id) ?: return@forEach
              editorSynchronizer.sendInitialCaretState()
            }
          }
        }.getOrLogException(logger)
        token.session.patch
      }
    }
    catch (e: Throwable) {
      // On failure, any sessions still open are closed one by one until none is active, and then
      // the error is rethrown.
      if (engine.hasActivePatch) {
        Logger.getInstance(PatchEngine::class.java).error(decryptString(-329641050 - 7724, -329641050 - 9231, stringKey))
        while (engine.hasActivePatch) {
          engine.closeCurrentSession(decryptString(-329641050 - 7725, 329641050 + 11166, stringKey) + reason)
        }
      }
      throw e
    }

    // The same draining runs after success, so the caller never leaves an active patch behind.
    if (engine.hasActivePatch) {
      Logger.getInstance(PatchEngine::class.java).error(decryptString(-329641050 - 7730, 329641050 + 12888, stringKey))
      while (engine.hasActivePatch) {
        engine.closeCurrentSession(decryptString(-329641050 - 7723, -329641050 - 37003, stringKey) + reason)
      }
    }

    // Runs later on the application thread, after the patch has been returned; a session disposed
    // by then is ignored.
    application.invokeLater {
      if (session.isDisposed) return@invokeLater

      // Sets collapse ids that share a document or an editor, so each is recovered only once.
      val documents = HashSet<Document>()
      val editors = HashSet<Editor>()
      for (id in ids) {
        val documentSynchronizer = id.documentId.toSynchronizerOrNull(session) ?: continue
        documents.add(documentSynchronizer.document)
        val editorSynchronizer = editorHost.tryGetSynchronizer(id) ?: continue
        editors.add(editorSynchronizer.editor)
      }

      val markupHost = BackendMarkupHost.getInstance(session)
      for (document in documents) {
        // A document's markup is recovered once for each project session of the client.
        session.projectSessions.forEach { projectSession ->
          markupHost.getContributor(document, projectSession.project)?.recoverMarkupState()
        }
      }
      for (editor in editors) {
        markupHost.getContributor(editor)?.recoverMarkupState()
      }
    }

    result
  }
  catch (e: Throwable) {
    // Any failure is logged and rethrown, so the final success log is reached only when a patch
    // exists.
    LOG.warn(decryptString(-329641050 - 7719, 329641050 + 30474, stringKey))
    throw e
  }

  LOG.warn(decryptString(-329641050 - 7726, -329641050 - 13880, stringKey))
  return patch
}
