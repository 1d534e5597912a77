/*
 * Converts a new-item popup panel into a Be UI model. It flattens the panel's Swing tree into Be
 * models and picks the first text box and the first tree grid. Enter on the text box runs the
 * panel's apply action. When the grid has two or more children, Up and Down on the input move the
 * grid selection with wrap-around, and a double click on the grid also applies. The input is
 * stacked above the grid. The companion keeps a masked string table that is unpacked once at class
 * load, and decodeString decodes each slot on demand and caches it.
 */
package com.jetbrains.rdserver.ui.converters.custom

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeScrollSettings
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.ValidationStyle
import com.jetbrains.rd.platform.util.TreeTraverse
import com.jetbrains.rd.ui.bedsl.withCustomShortcut
import com.jetbrains.rd.ui.bedsl.withDoubleClick
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.ui.bedsl.extensions.descendants
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.converters.RdConverter
import com.jetbrains.rdserver.ui.converters.TrackOptions

import javax.swing.JComponent

class NewItemSimplePopupPanelConverter : RdConverter<NewItemSimplePopupPanel> {

    /**
     * Builds every Be model up front, so the text box and grid lookups below both search the same
     * flattened sequence in depth-first order.
     */
    override fun convert(component: NewItemSimplePopupPanel, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
        // Walk the Swing tree depth-first and collect the Be models of every JComponent in it
        val components = TreeTraverse.descendantsDfs<JComponent>(component) { it.components.mapNotNull { child -> child as? JComponent }.asSequence() }
            .map { it.toBeModel(trackOptions, lifetime).descendants() }.flatten()
        // Only the first text box found is used; any others stay out of the result.
        val textBox = components.filterIsInstance(BeTextBox::class.java).firstOrNull()
        textBox?.validationStyle?.set(ValidationStyle.InnerBorder)

        val grid = components.filterIsInstance(BeTreeGrid::class.java).firstOrNull()
        val input = if (textBox != null) {
            // Enter on the text box consumes the panel's apply action with a null argument.
            textBox.withCustomShortcut(lifetime, CommonShortcuts.ENTER, true) { component.applyAction.consume(null) }
        }
        else null

        // An absent grid, or one whose fake root has zero or one child, is not wired as a list.
        // The bare input is returned, or a bundle label when there is no text box either.
        if (grid == null || grid.fakeRoot.children.isEmpty() || grid.fakeRoot.children.size == 1) return input ?: label(SplitBackendBundle.message(decodeString(1594647181, 1594630639, -1594653251)))
        // Without a text box there is nothing to hang the arrow-key shortcuts on, so the grid is
        // returned alone.
        if (input == null) return grid
        // Arrow keys change the selection from the input, so auto-scrolling keeps the newly
        // selected line visible.
        grid.configuration.autoScroll.set(BeScrollSettings.AUTOSCROLL_TO_SELECTION)
        // Lines are captured once here, and the shortcut handlers index into this fixed list.
        val lines = grid.descendantsOfType(BeTreeGridLine::class.java).toList()

        val withMoveUp = input.withCustomShortcut(lifetime, CommonShortcuts.getMoveUp(), true) {
            val selectionIndex = lines.indexOfFirst { it.isSelected.value }
            // Nothing is selected, so the key does nothing rather than picking a line.
            if (selectionIndex < 0) return@withCustomShortcut
            lines[selectionIndex].isSelected.value = false

            // Wraps upward. With 3 lines, a selection at 0 moves to 2, and one at 2 moves to 1.
            val next = if (selectionIndex == 0) lines.size - 1 else selectionIndex - 1
            lines[next].isSelected.value = true
        }

        withMoveUp.withCustomShortcut(lifetime, CommonShortcuts.getMoveDown(), true) {
            val selectionIndex = lines.indexOfFirst { it.isSelected.value }
            if (selectionIndex < 0) return@withCustomShortcut
            lines[selectionIndex].isSelected.value = false

            // Wraps downward. With 3 lines, a selection at 2 moves to 0, and one at 0 moves to 1.
            val next = if (selectionIndex == lines.size - 1) 0 else selectionIndex + 1
            lines[next].isSelected.value = true
        }

        // A double click on any grid line applies, just as Enter does in the text box.
        val listBehaviorWrapper = grid.withDoubleClick(lifetime) {
            component.applyAction.consume(null)
        }

        // Stacks two rows: the shortcut-wired input on top and the double-click grid below.
        return verticalGrid {
            row { input }
            row { listBehaviorWrapper }
        }
    }

    companion object {
        // Per-position masks used when unpacking the packed string data
        private val CHUNK_MASKS = intArrayOf(106, 37, 80, 72, 46, 48, 41)

        // Key offsets selected by the low byte of an entry's first char
        private val KEY_OFFSETS = intArrayOf(
            212, 13, 40, 156, 20, 76, 228, 229, 41, 14,
            77, 59, 130, 42, 81, 183, 8, 19, 23, 73,
            177, 123, 93, 247, 6, 154, 78, 166, 97, 210,
            242, 157, 227, 52, 58, 215, 211, 214, 135, 233,
            179, 184, 138, 186, 238, 150, 125, 53, 248, 45,
            146, 9, 43, 197, 192, 54, 147, 237, 32, 3,
            103, 196, 152, 148, 191, 106, 240, 102, 61, 172,
            85, 182, 84, 7, 62, 109, 67, 190, 4, 30,
            241, 143, 253, 164, 50, 137, 178, 204, 131, 31,
            200, 140, 83, 95, 133, 145, 91, 96, 232, 37,
            121, 180, 165, 134, 89, 71, 51, 169, 155, 225,
            234, 244, 47, 236, 189, 65, 28, 69, 205, 18,
            251, 16, 219, 38, 2, 221, 171, 12, 98, 48,
            57, 168, 114, 160, 141, 163, 39, 202, 74, 185,
            216, 113, 175, 68, 112, 194, 235, 1, 36, 153,
            149, 86, 195, 82, 187, 107, 255, 224, 139, 70,
            188, 250, 79, 99, 120, 249, 63, 105, 29, 128,
            129, 24, 94, 181, 11, 66, 243, 217, 218, 64,
            142, 110, 27, 207, 80, 15, 124, 198, 252, 26,
            159, 230, 158, 44, 132, 118, 220, 254, 199, 231,
            21, 117, 167, 193, 60, 115, 176, 34, 245, 144,
            0, 206, 10, 209, 100, 116, 213, 108, 72, 49,
            88, 174, 90, 161, 5, 173, 87, 162, 17, 101,
            119, 127, 201, 56, 22, 55, 226, 111, 75, 208,
            246, 136, 25, 104, 203, 35, 126, 222, 223, 46,
            92, 33, 239, 170, 122, 151
        )

        /**
         * Both arrays have 11 slots. encryptedStrings holds the unpacked entries, and
         * decodedStrings caches each slot's decoded value.
         */
        private val encryptedStrings: Array<String?>
        private val decodedStrings: Array<String?>

        /**
         * The second unpack call starts at the count returned by the first, so both batches fill
         * consecutive slots.
         */
        init {
            val strings = arrayOfNulls<String>(11)
            var count = 0
            count = unpackStrings("", 9, 69, strings, count)
            unpackStrings("", 2, 98, strings, count)
            encryptedStrings = strings
            decodedStrings = arrayOfNulls(11)
        }

        // Splits length-prefixed chunks out of the data and unmasks each of them
        private fun unpackStrings(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            // Only the first chunk's length comes from the parameter. Each later chunk is preceded
            // by one char whose code gives its length.
            var count = start
            if (data.isEmpty()) return count
            var length = firstLength
            var offset = 0
            while (true) {
                val chars = data.substring(offset, offset + length).toCharArray()
                var index = 0
                do {
                    // Each char is XORed with the key combined with a mask chosen by position
                    // modulo 7, so position 7 reuses mask 0.
                    chars[index] = (chars[index].code xor (key xor CHUNK_MASKS[index % 7])).toChar()
                    index++
                } while (index < chars.size)
                target[count++] = String(chars).intern()
                offset += length
                // Stops once the offset reaches the end, so a length char is read only when more
                // data follows.
                if (offset >= data.length) return count
                length = data[offset].code
                offset++
            }
        }

        private fun decodeString(selector: Int, seed: Int, salt: Int): String {
            // Only the low 16 bits of the XOR of selector, salt and a fixed constant pick the
            // slot.
            val slot = (selector xor salt xor 0xe734) and 0xffff
            if (decodedStrings[slot] == null) {
                // A missing entry returns an empty string, and nothing is cached for it.
                val chars = (encryptedStrings[slot] ?: return "").toCharArray()
                // The first encrypted char's low byte picks the shift applied to both running
                // keys.
                val shift = KEY_OFFSETS[chars[0].code and 0xff]
                val mixed = seed xor salt
                // The even and odd keys start from the low and high bytes of seed xor salt, less
                // the shift, wrapped into 0..255. For example, 10 minus 20 gives -10, which
                // becomes 246.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) evenKey += 256
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) oddKey += 256
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // The key is rotated right by 3 within 8 bits and then XORed with the char
                        // just decoded. A key of 1 rotates to 32 before the XOR.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                decodedStrings[slot] = String(chars).intern()
            }
            // The non-null assertion holds because the slot was filled either just above or on an
            // earlier call.
            return decodedStrings[slot]!!
        }
    }
}
