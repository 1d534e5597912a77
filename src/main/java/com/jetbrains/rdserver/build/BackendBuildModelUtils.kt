/*
 * Converts IntelliJ build events, results, message kinds, file positions and build descriptors
 * into RD protocol models. BuildEvent.toProtocolModel is the entry point: it picks a model by
 * event type and maps every build, event and parent identifier to a Long through the project's
 * ThreadSafeIdHolder service. The private helpers convert the nested values. A table-driven string
 * decoder with two caches supplies the message that is logged when a message event has no parent
 * id.
 */
package com.jetbrains.rdserver.build

import com.intellij.build.BuildDescriptor
import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.FileNavigatable
import com.intellij.build.events.BuildEvent
import com.intellij.build.events.EventResult
import com.intellij.build.events.FailureResult
import com.intellij.build.events.FinishBuildEvent
import com.intellij.build.events.FinishEvent
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.OutputBuildEvent
import com.intellij.build.events.ProgressBuildEvent
import com.intellij.build.events.SkippedResult
import com.intellij.build.events.StartBuildEvent
import com.intellij.build.events.StartEvent
import com.intellij.build.events.SuccessResult
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable
import com.jetbrains.rd.ide.model.BuildDescriptorModel
import com.jetbrains.rd.ide.model.BuildEventModel
import com.jetbrains.rd.ide.model.BuildResultKindModel
import com.jetbrains.rd.ide.model.FilePositionModel
import com.jetbrains.rd.ide.model.FinishBuildEventModel
import com.jetbrains.rd.ide.model.FinishEventModel
import com.jetbrains.rd.ide.model.MessageEventKind
import com.jetbrains.rd.ide.model.MessageEventModel
import com.jetbrains.rd.ide.model.OutputBuildEventModel
import com.jetbrains.rd.ide.model.PlainBuildEventModel
import com.jetbrains.rd.ide.model.ProgressBuildEventModel
import com.jetbrains.rd.ide.model.StartBuildEventModel
import com.jetbrains.rd.ide.model.StartEventModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.platform.codeWithMe.ThreadSafeIdHolder

/*
* Models transformers from com.intellij.build
 */

// Strings are kept encoded and decoded on first use
private val STRING_MASKS = intArrayOf(13, 86, 63, 112, 6, 36, 69)

/**
 * Holds 256 entries, one per byte value. decodeString indexes it with the low byte of an encoded
 * string's first character to get the base that it subtracts from both key bytes.
 */
private val STRING_KEY_TABLE = intArrayOf(
  14, 129, 108, 16, 223, 92, 186, 201, 54, 66, 247, 99, 141, 153, 52, 84,
  58, 6, 127, 48, 2, 181, 171, 182, 76, 180, 214, 146, 125, 245, 208, 22,
  62, 53, 104, 205, 220, 178, 228, 110, 41, 162, 187, 68, 237, 161, 21, 240,
  221, 254, 47, 194, 152, 236, 229, 213, 198, 147, 26, 91, 37, 42, 75, 3,
  27, 246, 193, 155, 227, 15, 157, 33, 238, 131, 168, 35, 234, 150, 253, 169,
  87, 96, 112, 113, 249, 46, 20, 77, 81, 199, 135, 100, 4, 71, 149, 179,
  197, 8, 13, 64, 5, 233, 45, 56, 148, 225, 218, 189, 167, 67, 74, 101,
  88, 51, 174, 170, 252, 241, 90, 140, 29, 31, 79, 165, 163, 123, 243, 93,
  224, 103, 137, 183, 255, 144, 59, 118, 124, 116, 23, 43, 12, 117, 1, 166,
  251, 248, 80, 132, 210, 195, 128, 175, 185, 156, 50, 207, 173, 72, 109, 192,
  69, 63, 145, 130, 188, 154, 138, 120, 134, 122, 212, 18, 177, 55, 239, 89,
  111, 232, 136, 40, 160, 94, 57, 39, 159, 203, 191, 86, 44, 244, 11, 143,
  24, 106, 196, 158, 202, 60, 133, 49, 9, 222, 126, 184, 250, 98, 215, 95,
  204, 38, 73, 226, 83, 121, 217, 107, 61, 85, 32, 142, 216, 172, 119, 139,
  115, 164, 30, 105, 70, 230, 219, 190, 34, 17, 7, 209, 151, 176, 114, 231,
  28, 0, 235, 82, 19, 36, 206, 200, 102, 97, 242, 211, 10, 65, 78, 25
)

/**
 * Has eighteen slots of strings that are still encoded and are filled once at initialisation.
 * decodeString treats a null or empty slot as the empty string.
 */
private val encodedStrings: Array<String?> = arrayOfNulls<String>(18).also {
  val count = unpackStrings("", 6, 120, it, 0)
  // The second batch starts at the count returned by the first, so the two batches fill
  // consecutive slots without overwriting each other.
  unpackStrings("", 16, 58, it, count)
}

private val decodedStrings = arrayOfNulls<String>(18)

/**
 * Cuts packed into chunks, the first firstLength characters long. It XORs each character with key
 * xor STRING_MASKS[position % 7] and stores the interned result in target from start onward, then
 * returns the next free index. An empty packed writes nothing and returns start.
 */
private fun unpackStrings(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
  var count = start
  var offset = 0
  var length = firstLength
  if (packed.isEmpty()) return start
  while (true) {
    val chars = packed.substring(offset, offset + length).toCharArray()
    var index = 0
    do {
      chars[index] = (chars[index].code xor (key xor STRING_MASKS[index % 7])).toChar()
      index++
    } while (index < chars.size)
    target[count++] = String(chars).intern()
    offset += length
    if (offset >= packed.length) return count
    // each following chunk is prefixed with its length
    length = packed[offset].code
    offset++
  }
}

private fun decodeString(slotSeed: Int, keySeed: Int, salt: Int): String {
  // Masking keeps the slot non-negative, but only results from 0 to 17 index the two 18-element
  // arrays.
  val slot = (slotSeed xor salt xor 0x36d9) and 0xffff
  if (decodedStrings[slot] == null) {
    // An empty result is not cached, so this slot is checked again on every call.
    if (encodedStrings[slot].isNullOrEmpty()) return ""
    val chars = encodedStrings[slot]!!.toCharArray()
    val base = STRING_KEY_TABLE[chars[0].code and 0xff]
    val mixed = keySeed xor salt
    // Subtraction wraps into 0..255. With a low byte of 10 and a base of 40, evenKey becomes 10 -
    // 40 + 256 = 226. oddKey does the same with the second byte.
    var evenKey = (mixed and 0xff) - base
    if (evenKey < 0) evenKey += 256
    var oddKey = ((mixed and 0xffff) ushr 8) - base
    if (oddKey < 0) oddKey += 256
    // Even and odd positions use separate running keys. After each character the key is rotated
    // right by three bits within a byte and XORed with the character just decoded, so a key of 1
    // becomes 32 before that XOR.
    for (i in chars.indices) {
      if (i % 2 == 0) {
        chars[i] = (chars[i].code xor evenKey).toChar()
        evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
      }
      else {
        chars[i] = (chars[i].code xor oddKey).toChar()
        oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
      }
    }
    decodedStrings[slot] = String(chars).intern()
  }
  return decodedStrings[slot]!!
}

/**
 * The parent id stays null when absent, except for MessageEvent, where logIfNull substitutes 0 and
 * logs an error. Only StartBuildEventModel receives consoleTextControlId, and any event of an
 * unlisted type becomes PlainBuildEventModel.
 */
fun BuildEvent.toProtocolModel(project: Project, buildId: Any, consoleTextControlId: TextControlId? = null): BuildEventModel {
  // Branches are tried in order. StartBuildEvent and FinishBuildEvent come before the general
  // StartEvent and FinishEvent, so a build event that also matches the general type still gets the
  // build-level model.
  return when(this) {
    is StartBuildEvent -> StartBuildEventModel(buildDescriptor.toProtocolModel(project), consoleTextControlId, project.getIdFrom(buildId), project.getIdFrom(id),
                                               parentId?.let { project.getIdFrom(it) }, eventTime, message)
    is StartEvent -> StartEventModel(project.getIdFrom(buildId), project.getIdFrom(id), parentId?.let { project.getIdFrom(it) }, eventTime, message)
    is FinishBuildEvent -> FinishBuildEventModel(result.toProtocolModel(), project.getIdFrom(buildId), project.getIdFrom(id),
                                                 parentId?.let { project.getIdFrom(it) }, eventTime, message)
    is FinishEvent -> FinishEventModel(result.toProtocolModel(), project.getIdFrom(buildId), project.getIdFrom(id),
                                       parentId?.let { project.getIdFrom(it) }, eventTime, message)
    is MessageEvent -> MessageEventModel(kind.toProtocolModel(), group, getNavigatable(project)?.toProtocolModel(),
                                         result.details,
                                         project.getIdFrom(buildId), project.getIdFrom(id), project.getIdFrom(parentId.logIfNull(0)),
                                         eventTime, message)
    is OutputBuildEvent -> OutputBuildEventModel(isStdOut, project.getIdFrom(buildId), project.getIdFrom(id),
                                                 parentId?.let { project.getIdFrom(it) }, eventTime, message)
    is ProgressBuildEvent -> ProgressBuildEventModel(total, progress, unit, project.getIdFrom(buildId), project.getIdFrom(id),
                                                 parentId?.let { project.getIdFrom(it) }, eventTime, message)
    else -> PlainBuildEventModel(project.getIdFrom(buildId), project.getIdFrom(id),
                                 parentId?.let { project.getIdFrom(it) }, eventTime, message)
  }
}

private fun Project.getIdFrom(value: Any): Long = service<ThreadSafeIdHolder>().getId(value)

private fun Navigatable.toProtocolModel(): FilePositionModel? {
  // Only a FileNavigatable with a file descriptor gives a position. Any other navigatable yields
  // null, which MessageEventModel receives as no position.
  val descriptor = (this as? FileNavigatable)?.fileDescriptor ?: return null
  val path = descriptor.file.path
  return FilePositionModel(path, descriptor.line, descriptor.column)
}

/**
 * The when is exhaustive over the enum, so a new Kind constant stops this from compiling until it
 * is mapped.
 */
private fun MessageEvent.Kind.toProtocolModel() = when(this) {
  MessageEvent.Kind.SIMPLE -> MessageEventKind.Simple
  MessageEvent.Kind.INFO -> MessageEventKind.Info
  MessageEvent.Kind.WARNING -> MessageEventKind.Warning
  MessageEvent.Kind.ERROR -> MessageEventKind.Error
  MessageEvent.Kind.STATISTICS -> MessageEventKind.Statistics
}

private fun EventResult.toProtocolModel():BuildResultKindModel {
  // A result of none of the three known types maps to Other. If a result implements more than one
  // type, the earlier check wins.
  return when {
    this is SuccessResult -> BuildResultKindModel.Success
    this is FailureResult -> BuildResultKindModel.Failure
    this is SkippedResult -> BuildResultKindModel.Skipped
    else -> BuildResultKindModel.Other
  }
}

/**
 * Only a DefaultBuildDescriptor supplies the two tool-window flags and the focus flag. For any
 * other descriptor all three are sent as null.
 */
private fun BuildDescriptor.toProtocolModel(project: Project): BuildDescriptorModel {
  val descriptor = this as? DefaultBuildDescriptor
  return BuildDescriptorModel(project.getIdFrom(id), title, workingDir, startTime,
                              descriptor?.isActivateToolWindowWhenAdded,
                              descriptor?.isActivateToolWindowWhenFailed,
                              descriptor?.isAutoFocusContent)

}

/**
 * Returns the receiver when it is non-null. Otherwise it logs an error under the BuildHost logger
 * and returns replacement, so the caller still gets a value.
 */
private fun <T> T?.logIfNull(replacement: T): T = this ?: run {
  // Should never anything happen
  val log = Logger.getInstance(BuildHost::class.java)
  log.error(decodeString(-443990719, -444004311, -444003447))
  replacement
}
