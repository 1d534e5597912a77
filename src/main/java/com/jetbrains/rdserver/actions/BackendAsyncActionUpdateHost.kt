/*
 * Turns the caches of an action update session into the models sent to the client: presentations,
 * group children with their constraints, and inline actions. With a target group, it then logs
 * what is missing from the result. The cache keys and log texts come from decryptString, which
 * deciphers an entry of encryptedStrings on first use and keeps it in decryptedStrings.
 * encryptedStrings itself is unpacked once, when the file's properties are initialized.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.EmptyAction
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.actionSystem.remoting.ActionWithMergeId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.getServiceAsync
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.Key
import com.jetbrains.rd.actions.DynamicActionsIdHolder
import com.jetbrains.rd.actions.toModel
import com.jetbrains.rd.ide.model.ActionConstraintModel
import com.jetbrains.rd.ide.model.ActionIdAndPresentationModel
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.GroupIdAndChildrenModel
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Per-character keys used when unpacking the enciphered string chunks.
private val CHUNK_KEYS = intArrayOf(86, 73, 92, 35, 34, 115, 75)

// Substitution table selected by the first character of an enciphered string.
private val DECRYPTION_TABLE = intArrayOf(
  154, 171, 53, 204, 242, 147, 66, 251, 253, 205,
  234, 217, 192, 199, 255, 32, 122, 143, 219, 96,
  103, 90, 95, 36, 210, 165, 26, 128, 81, 3,
  93, 60, 72, 20, 212, 233, 157, 168, 163, 115,
  160, 191, 223, 248, 101, 178, 211, 231, 254, 106,
  73, 138, 17, 197, 246, 236, 132, 185, 100, 153,
  148, 146, 28, 44, 184, 13, 207, 80, 42, 189,
  19, 238, 226, 114, 194, 25, 216, 16, 94, 4,
  30, 102, 88, 117, 130, 228, 214, 196, 144, 116,
  142, 87, 193, 174, 123, 56, 232, 152, 243, 136,
  5, 86, 181, 15, 240, 65, 173, 172, 10, 55,
  71, 190, 221, 39, 167, 131, 247, 107, 46, 200,
  151, 150, 62, 225, 61, 85, 133, 134, 222, 177,
  34, 9, 112, 52, 83, 124, 70, 109, 47, 129,
  135, 149, 7, 166, 229, 215, 139, 183, 156, 57,
  68, 31, 202, 159, 206, 113, 218, 250, 92, 33,
  69, 84, 188, 1, 169, 186, 43, 162, 176, 111,
  252, 201, 21, 49, 161, 158, 58, 54, 121, 119,
  110, 227, 37, 239, 127, 187, 77, 224, 105, 40,
  11, 120, 237, 64, 63, 104, 74, 0, 125, 244,
  99, 75, 48, 208, 78, 203, 195, 35, 12, 145,
  41, 97, 50, 98, 59, 170, 79, 241, 14, 22,
  140, 89, 175, 213, 45, 220, 8, 179, 23, 51,
  182, 108, 141, 82, 126, 76, 24, 235, 249, 67,
  245, 91, 6, 29, 38, 27, 137, 209, 164, 155,
  18, 180, 118, 230, 2, 198,
)

// Strings are stored enciphered in two packed blobs of length-prefixed chunks.
private val encryptedStrings: Array<String?> = run {
  val strings = arrayOfNulls<String>(16)
  var count = 0
  var blob = ""
  var length = blob.length
  var chunkLength = 'W'.code
  var offset = -1
  var chunkKey = 37
  var secondBlob = false
  // Each pass XORs a chunk of chunkLength characters with chunkKey mixed with CHUNK_KEYS, cycled
  // by position, and interns it into the next slot. The character after a chunk gives the next
  // chunk's length. When a blob is used up, the loop switches once to the second blob with its own
  // first length and key, then stops.
  while (true) {
    offset++
    if (length > 0) {
    val chars = blob.substring(offset, offset + chunkLength).toCharArray()
    for (index in chars.indices) {
      chars[index] = (chars[index].code xor (chunkKey xor CHUNK_KEYS[index % 7])).toChar()
    }
    strings[count++] = String(chars).intern()
    offset += chunkLength
    if (offset < length) {
      chunkLength = blob[offset].code
      continue
    }
    }
    if (secondBlob) break
    blob = ""
    length = blob.length
    chunkLength = '\u001a'.code
    offset = -1
    chunkKey = 86
    secondBlob = true
  }
  strings
}

/**
 * Lazily filled cache, one slot per entry of encryptedStrings.
 */
private val decryptedStrings = arrayOfNulls<String>(16)

/**
 * Initialized after encryptedStrings and decryptedStrings, which this call reads; moved above
 * them, it would find them still null.
 */
private val CompositeIdWrapperGroupKey = Key.create<List<AnAction>>(decryptString(370368832, 370372470, -370359386))

private val LOG = logger<BackendAsyncActionHost>()

/**
 * The slot index is the low 16 bits of indexSeed xor methodSeed xor a constant. The slot is
 * deciphered on first use and cached, so later calls return the same interned string. A missing or
 * empty slot returns an empty string and is not cached.
 */
private fun decryptString(indexSeed: Int, keySeed: Int, methodSeed: Int): String {
  val index = (indexSeed xor methodSeed xor 0xffffa2e8.toInt()) and 0xffff
  if (decryptedStrings[index] == null) {
    if (encryptedStrings[index].isNullOrEmpty()) return ""
    val chars = encryptedStrings[index]!!.toCharArray()
    // The first character picks a shift from the table. Each starting key is a byte of keySeed xor
    // methodSeed minus that shift, wrapped into 0..255.
    val shift = DECRYPTION_TABLE[chars[0].code and 0xff]
    val mixedSeed = keySeed xor methodSeed
    var evenKey = (mixedSeed and 0xff) - shift
    if (evenKey < 0) {
      evenKey += 256
    }
    var oddKey = ((mixedSeed and 0xffff) ushr 8) - shift
    if (oddKey < 0) {
      oddKey += 256
    }
    // Even and odd positions keep separate keys. After each character, its key is rotated right by
    // 3 within a byte and XORed with the character just deciphered, so each character depends on
    // the earlier ones of the same parity.
    for (position in chars.indices) {
      if (position % 2 == 0) {
        chars[position] = (chars[position].code xor evenKey).toChar()
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
      }
      else {
        chars[position] = (chars[position].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
      }
    }
    decryptedStrings[index] = String(chars).intern()
  }
  return decryptedStrings[index]!!
}

/**
 * Walks every cached entry and files it by action id. Groups whose children were cached but whose
 * presentation was not get a presentation computed afterwards.
 */
suspend fun dumpUpdateSessionCaches(
  updateSession: SuspendingUpdateSession,
  session: ClientAppSession,
  converter: BackendActionConverter,
  options: BackendActionConverter.Options,
  targetGroup: ActionGroup?,
): Triple<List<ActionIdAndPresentationModel>, List<GroupIdAndChildrenModel>, List<GroupIdAndChildrenModel>> {
  val dynamicIdsHolder = session.getServiceAsync<DynamicActionsIdHolder>()
  val presentationResult = arrayListOf<ActionIdAndPresentationModel>()
  val presentationSet = hashSetOf<String>()
  val childrenMap = hashMapOf<String, AnAction>()
  val childrenResult = arrayListOf<GroupIdAndChildrenModel>()
  val inlineActions = arrayListOf<GroupIdAndChildrenModel>()

  // Separators, empty actions and composite wrappers are not sent and get no id.
  updateSession.visitCaches { action, key, value ->
    if (action is Separator || action is EmptyAction || action is CompositeIdWrapperGroup) return@visitCaches

    // skip actions that exist only on the frontend
    if ((action as? ActionRemoteBehaviorSpecification)?.behavior == ActionRemoteBehavior.FrontendOnly) return@visitCaches

    // The id is the first non-null of the provider's id, the merge id, and a dynamic id made on
    // demand. Two actions with no provider id but the same merge id share one id.
    val id = BackendActionIdProvider.getId(action, session) ?: (action as? ActionWithMergeId)?.mergeId ?: dynamicIdsHolder.getOrCreateId(action)

    when (key) {
      // Branch for the key whose value is a Presentation: records it and, if it holds inline
      // actions, their models under the same id.
      decryptString(81208343, 81230836, -81230091) -> {
        value as Presentation

        val model = value.toModel(action)
        presentationResult.add(ActionIdAndPresentationModel(id, model))
        presentationSet.add(id)

        val inlineActionsList = value.getClientProperty(ActionUtil.INLINE_ACTIONS) ?: return@visitCaches
        val inlineActionModels = inlineActionsList.mapNotNull { converter.createModel(it, options) }
        inlineActions.add(GroupIdAndChildrenModel(id, inlineActionModels, listOf()))
      }

      // Branch for the key whose value is a list of children: keeps those the converter can model,
      // except frontend-only ones.
      decryptString(81208342, 81218700, -81230091) -> {
        val updateGroup = action as? DefaultActionGroup
        val updateChildren = value as List<AnAction>
        // Constraints are gathered only for DefaultActionGroup, one entry, possibly null, per kept
        // child, so they line up with filteredChildren by position. Other groups send an empty
        // constraint list.
        val updateConstraints = updateGroup?.let { arrayListOf<ActionConstraintModel?>() }

        val filteredChildren = arrayListOf<ActionRegistrationModel>()

        for (child in updateChildren) {
          // skip actions that exist only on the frontend
          if ((child as? ActionRemoteBehaviorSpecification)?.behavior == ActionRemoteBehavior.FrontendOnly) continue

          val model = converter.createModel(child, options) ?: continue
          filteredChildren.add(model)

          if (updateGroup != null) {
            updateConstraints?.add(updateGroup.getConstraints(child)?.toModel())
          }
        }

        val constraints = updateConstraints ?: emptyList<ActionConstraintModel?>()
        childrenResult.add(GroupIdAndChildrenModel(id, filteredChildren, constraints))
        childrenMap[id] = action
      }
    }
  }

  // Each group with children but no recorded presentation gets one from updateSession.presentation
  // in its own async child. awaitAll keeps the order of childrenResult, and the results are
  // appended after the walked ones.
  coroutineScope {
    childrenResult.filterNot { it.id in presentationSet }.map {
      async {
        val group = childrenMap.getValue(it.id)
        ActionIdAndPresentationModel(it.id, updateSession.presentation(group).toModel(group))
      }
    }.awaitAll().toCollection(presentationResult)
  }

  if (targetGroup != null) {
    checkResultForTargetGroup(targetGroup, session, presentationResult, childrenResult, childrenMap)
  }

  return Triple(presentationResult, childrenResult, inlineActions)
}

/**
 * Logs an error naming the target's class and id when nothing at all was collected. Otherwise, it
 * logs the ids of the groups to check that have no children entry.
 */
private fun checkResultForTargetGroup(
  targetGroup: ActionGroup,
  session: ClientAppSession,
  presentations: List<ActionIdAndPresentationModel>,
  children: List<GroupIdAndChildrenModel>,
  childrenMap: java.util.HashMap<String, AnAction>,
) {
  if (presentations.isEmpty() && children.isEmpty()) {
    val id = (targetGroup as? CompositeIdWrapperGroup)?.id ?: BackendActionIdProvider.getId(targetGroup, session)
    LOG.error("${decryptString(-720714127, -720704588, 720725147)}${targetGroup.javaClass.name}${decryptString(-720714128, 720700484, 720725147)}$id")
  } else {
    // A composite wrapper is skipped by the walk, so its wrapped actions are checked instead of
    // the wrapper.
    val nonVisitedGroups = (targetGroup as? CompositeIdWrapperGroup)?.actions ?: listOf(targetGroup)
    // Actions that are not groups are ignored, and a group whose id is null is never reported,
    // because mapNotNull drops it.
    val nonVisitedGroupsIds = nonVisitedGroups.asSequence().filterIsInstance<ActionGroup>().mapNotNull {
      val id = BackendActionIdProvider.getId(it, session)
      if (childrenMap[id] == null) {
        id
      }
      else {
        null
      }
    }.joinToString(decryptString(-720714122, 720731240, 720725147))
    if (nonVisitedGroupsIds.isNotEmpty()) {
      LOG.error("${decryptString(-720714123, -720726759, 720725147)}$nonVisitedGroupsIds")
    }
  }
}
