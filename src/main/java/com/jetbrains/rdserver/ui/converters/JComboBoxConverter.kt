/*
 * Turns a Swing JComboBox into a remote UI model control, picking an editor-backed model when the
 * combo is editable and a plain item list otherwise. Each item is first drawn through the combo's
 * own cell renderer and then converted with toBeModel. Selection changes coming from the model are
 * written back to the Swing combo, bracketed by the beforeModelChange and afterModelChange hooks.
 * After that, convert mirrors the enabled state, the default properties, a named property mapped
 * to a validation state and an optional empty border. The companion object holds a lazily filled
 * string table behind decryptString.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeControlWithValidationOnProperty
import com.jetbrains.ide.model.uiautomation.BeEditorComboBox
import com.jetbrains.ide.model.uiautomation.BeEmptyBorder
import com.jetbrains.ide.model.uiautomation.ValidationResult
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.ide.model.uiautomation.ValidationStyle
import com.jetbrains.rd.ui.bedsl.dsl.combobox
import com.jetbrains.rd.ui.bedsl.dsl.withBorder
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil
import javax.swing.JComboBox
import javax.swing.JList

/**
 * Holds no per-instance state; the only shared state is the string table and its cache in the
 * companion object.
 */
class JComboBoxConverter<T> : RdConverter<JComboBox<T>> {
  override fun convert(component: JComboBox<T>, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    // The editable branch exposes the combo's editor component, while the non-editable branch
    // exposes only rendered items and keeps its item list updated through a data listener.
    val control: BeControlWithValidationOnProperty = if (!component.isEditable) {
      getNonEditable(component, lifetime, trackOptions)
    } else {
      getEditable(component, lifetime, trackOptions)
    }

    // The enabled state is copied once, before the default property tracking is attached.
    control.enabled.set(component.isEnabled)
    ComponentPropertiesTrackerUtil.trackComponentDefaultProperties(component, trackOptions, control, lifetime)
    // The when has no else branch, so any tracked value other than the two matched strings or null
    // leaves the current validationResult unchanged.
    ComponentPropertiesTrackerUtil.trackComponentNamedProperty(component, decryptString(1480173510 - (-30703).toChar().code, -1480173510 - -23336, 87212125773559L.toInt()), trackOptions, lifetime) { newValue ->
      when {
        newValue == decryptString(-473686980 - -(-31299).toChar().code, 473686980 - (-28862).toChar().code, 58291769794751L.toInt()) -> control.validationResult.set(ValidationResult(ValidationStates.validationError))
        newValue == decryptString(-473686980 - -(-31302).toChar().code, -473686980 - -(-24514).toChar().code, 58291769794751L.toInt()) -> control.validationResult.set(ValidationResult(ValidationStates.validationWarning))
        newValue == null -> control.validationResult.set(ValidationResult(ValidationStates.validationPassed))
      }
    }

    // Only a client property that equals Boolean true adds the empty border; a missing value or
    // any other value returns the control as it is.
    if (component.getClientProperty(decryptString(1480173510 - (-30700).toChar().code, -1480173510 - -(-25113).toChar().code, 87212125773559L.toInt())) == true) {
      return control.withBorder(BeEmptyBorder())
    }
    return control
  }

  /**
   * Items are rendered against a fresh JList as unselected and unfocused, and are converted with a
   * TrackOptions that keeps the session but passes false.
   */
  private fun getEditable(component: JComboBox<T>, lifetime: Lifetime, trackOptions: TrackOptions): BeEditorComboBox {
    val values = convertItems(component) { item, index ->
      val renderer = component.renderer.getListCellRendererComponent(JList(), item, index, false, false)
      toBeModel(renderer, TrackOptions(trackOptions.session, false), lifetime)
    }
    // The editor component is converted with the caller's full trackOptions, unlike the rendered
    // items.
    val editorComponent = component.editor.editorComponent
    val editor = toBeModel(editorComponent, trackOptions, lifetime)
    return BeEditorComboBox(editor).also {
      it.values.addAll(values)
      it.validationStyle.set(ValidationStyle.Border)
      // Unlike the non-editable branch, this handler does not check modelChangeTrack, so every
      // index change from the model reaches component.selectedIndex.
      it.selectedIndex.change.advise(lifetime) { index ->
        trackOptions.beforeModelChange?.invoke()
        component.selectedIndex = index
        trackOptions.afterModelChange?.invoke()
      }
    }
  }

  private fun getNonEditable(component: JComboBox<T>, lifetime: Lifetime, trackOptions: TrackOptions): BeComboBox {
    val values = convertItems(component) { item, index ->
      val renderer = component.renderer.getListCellRendererComponent(JList(), item, index, false, false)
      toBeModel(renderer, TrackOptions(trackOptions.session, false), lifetime)
    }
    // getOrNull absorbs a selectedIndex of -1 or one out of range. For example, with 3 items and
    // nothing selected it picks values[0], and with an empty model it renders a null item at index
    // 0.
    val selected = values.getOrNull(component.selectedIndex) ?: values.firstOrNull() ?:toBeModel(component.renderer.getListCellRendererComponent(JList(), null, 0, false, false), trackOptions, lifetime)
    val beComboBox = lifetime.combobox(values, selected, "", {
      if (trackOptions.modelChangeTrack) {
        trackOptions.beforeModelChange?.invoke()
        // If the provider returns a JComboBox, that combo receives the new index in place of the
        // converted one; anything else, or null, falls back to component.
        val beforeChangeComponent = trackOptions.modelChangeComponentProvider?.invoke()
        val actualComponent = beforeChangeComponent as? JComboBox<T> ?: component
        // indexOf uses equality and returns the first match, so with duplicate items the earliest
        // one is selected; an item not in values gives -1.
        actualComponent.selectedIndex = values.indexOf(it)
        trackOptions.afterModelChange?.invoke()
      }
    }, { it })

    // bracketIfAlive registers the listener only while the lifetime is alive and removes it from
    // the model when the lifetime ends.
    if (trackOptions.componentChangeTrack) {
      val dataChangeListener = ComboBoxDataListener(beComboBox, this, component, trackOptions, lifetime)
      lifetime.bracketIfAlive({
                                component.model.addListDataListener(dataChangeListener)
                              }, {
                                component.model.removeListDataListener(dataChangeListener)
                              })
    }
    return beComboBox
  }

  /**
   * Keeps the model's order, and the index passed to the converter is the model position; an empty
   * model yields an empty list.
   */
  private fun <R> convertItems(combobox: JComboBox<T>, itemConverter: (T, Int) -> R): List<R> {
    val result = mutableListOf<R>()
    for (i in 0 until combobox.model.size) {
      val item = combobox.model.getElementAt(i)
      val beItem = itemConverter(item, i)
      result.add(beItem)
    }

    return result
  }

  companion object {
    /**
     * Has 11 slots filled by init and read only through decryptString.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Has the same size as encryptedStrings and fills each slot on first lookup.
     */
    private val decryptedStrings: Array<String?>

    // Splits the two length-prefixed blocks into the encoded string table.
    init {
      val strings = arrayOfNulls<String>(11)
      var count = 0
      var data = ""
      var dataLength = data.length
      // The first chunk length is fixed, and each later length is read from the character right
      // after the previous chunk.
      var chunkLength = 9
      var position = -1
      var key = 42
      var lastBlock = false
      while (true) {
        if (dataLength > 0) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var index = 0
        do {
          // The mask repeats every 7 characters and is xored with the block's key before it is
          // applied to each character.
          val mask = when (index % 7) {
            0 -> 37
            1 -> 32
            2 -> 95
            3 -> 96
            4 -> 8
            5 -> 41
            else -> 48
          }
          chars[index] = (chars[index].code xor (key xor mask)).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < dataLength) {
          chunkLength = data[position].code
          continue
        }
        }
        // The loop runs for the second block with a new key and a starting length of 2, then exits
        // after that block.
        if (lastBlock) break
        data = ""
        dataLength = data.length
        chunkLength = 2
        position = -1
        key = 117
        lastBlock = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(11)
    }

    // Decodes an entry of the string table on first use and caches it.
    private fun decryptString(selector: Int, seed: Int, salt: Int): String {
      // Only the low 16 bits are kept, and the result must fall in 0..10 or the array access
      // throws.
      val index = (selector xor salt xor 0xffffc141.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        // A slot that init left null returns an empty string and is not cached.
        val chars = (encryptedStrings[index] ?: return "").toCharArray()
        // The low byte of the first stored character selects a shift from a fixed 256-entry table.
        val shift = when (chars[0].code and 0xff) {
          0 -> 228
          1 -> 200
          2 -> 39
          3 -> 105
          4 -> 138
          5 -> 119
          6 -> 18
          7 -> 54
          8 -> 229
          9 -> 110
          10 -> 106
          11 -> 1
          12 -> 46
          13 -> 92
          14 -> 218
          15 -> 231
          16 -> 129
          17 -> 100
          18 -> 71
          19 -> 145
          20 -> 246
          21 -> 70
          22 -> 56
          23 -> 176
          24 -> 3
          25 -> 152
          26 -> 232
          27 -> 86
          28 -> 178
          29 -> 85
          30 -> 130
          31 -> 209
          32 -> 177
          33 -> 203
          34 -> 60
          35 -> 91
          36 -> 161
          37 -> 61
          38 -> 170
          39 -> 212
          40 -> 188
          41 -> 143
          42 -> 192
          43 -> 25
          44 -> 28
          45 -> 235
          46 -> 219
          47 -> 84
          48 -> 23
          49 -> 144
          50 -> 142
          51 -> 136
          52 -> 135
          53 -> 96
          54 -> 35
          55 -> 132
          56 -> 206
          57 -> 34
          58 -> 101
          59 -> 67
          60 -> 26
          61 -> 172
          62 -> 88
          63 -> 44
          64 -> 115
          65 -> 52
          66 -> 236
          67 -> 11
          68 -> 42
          69 -> 165
          70 -> 36
          71 -> 13
          72 -> 117
          73 -> 45
          74 -> 155
          75 -> 24
          76 -> 182
          77 -> 207
          78 -> 95
          79 -> 189
          80 -> 149
          81 -> 128
          82 -> 247
          83 -> 87
          84 -> 162
          85 -> 125
          86 -> 164
          87 -> 22
          88 -> 185
          89 -> 50
          90 -> 175
          91 -> 90
          92 -> 253
          93 -> 77
          94 -> 81
          95 -> 74
          96 -> 196
          97 -> 245
          98 -> 0
          99 -> 173
          100 -> 16
          101 -> 38
          102 -> 72
          103 -> 171
          104 -> 167
          105 -> 147
          106 -> 120
          107 -> 252
          108 -> 148
          109 -> 27
          110 -> 37
          111 -> 65
          112 -> 109
          113 -> 197
          114 -> 208
          115 -> 213
          116 -> 113
          117 -> 57
          118 -> 126
          119 -> 40
          120 -> 215
          121 -> 33
          122 -> 104
          123 -> 79
          124 -> 5
          125 -> 233
          126 -> 102
          127 -> 58
          128 -> 225
          129 -> 89
          130 -> 66
          131 -> 174
          132 -> 160
          133 -> 78
          134 -> 131
          135 -> 112
          136 -> 63
          137 -> 99
          138 -> 134
          139 -> 108
          140 -> 82
          141 -> 30
          142 -> 154
          143 -> 153
          144 -> 216
          145 -> 20
          146 -> 137
          147 -> 255
          148 -> 222
          149 -> 181
          150 -> 241
          151 -> 234
          152 -> 116
          153 -> 64
          154 -> 179
          155 -> 133
          156 -> 227
          157 -> 244
          158 -> 199
          159 -> 31
          160 -> 186
          161 -> 156
          162 -> 238
          163 -> 204
          164 -> 123
          165 -> 159
          166 -> 97
          167 -> 55
          168 -> 140
          169 -> 80
          170 -> 59
          171 -> 194
          172 -> 193
          173 -> 9
          174 -> 223
          175 -> 195
          176 -> 98
          177 -> 21
          178 -> 10
          179 -> 12
          180 -> 187
          181 -> 41
          182 -> 4
          183 -> 62
          184 -> 47
          185 -> 224
          186 -> 139
          187 -> 169
          188 -> 242
          189 -> 183
          190 -> 29
          191 -> 249
          192 -> 205
          193 -> 237
          194 -> 221
          195 -> 6
          196 -> 166
          197 -> 114
          198 -> 163
          199 -> 43
          200 -> 240
          201 -> 239
          202 -> 75
          203 -> 202
          204 -> 122
          205 -> 121
          206 -> 93
          207 -> 127
          208 -> 230
          209 -> 76
          210 -> 14
          211 -> 180
          212 -> 184
          213 -> 111
          214 -> 73
          215 -> 210
          216 -> 141
          217 -> 49
          218 -> 69
          219 -> 220
          220 -> 2
          221 -> 157
          222 -> 68
          223 -> 7
          224 -> 150
          225 -> 243
          226 -> 15
          227 -> 214
          228 -> 217
          229 -> 191
          230 -> 32
          231 -> 158
          232 -> 248
          233 -> 151
          234 -> 168
          235 -> 211
          236 -> 190
          237 -> 53
          238 -> 146
          239 -> 103
          240 -> 198
          241 -> 17
          242 -> 226
          243 -> 83
          244 -> 8
          245 -> 51
          246 -> 251
          247 -> 124
          248 -> 48
          249 -> 254
          250 -> 107
          251 -> 201
          252 -> 94
          253 -> 250
          254 -> 19
          else -> 118
        }
        // The low byte of seed xor salt, minus the shift, keys the even positions, and the next
        // byte keys the odd ones. For example, a low byte of 16 with shift 39 gives -23, which
        // wraps to 233.
        val mixed = seed xor salt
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
            // The key is rotated right by 3 within 8 bits and xored with the decoded character, so
            // each output depends on the earlier characters at the same parity. For example, a key
            // of 1 becomes 32 before the xor.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interned and cached, so later calls with the same index skip decoding.
        decryptedStrings[index] = String(chars).intern()
      }
      // The slot is non-null here because it was either already cached or stored just above.
      return decryptedStrings[index]!!
    }
  }
}
