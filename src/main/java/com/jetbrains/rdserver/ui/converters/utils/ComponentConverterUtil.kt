/*
 * Copies state from Swing components onto BeControl models: visibility, enabled, focus and
 * tooltip, margins from insets and borders, size constraints, and label or rich text with
 * mnemonics removed. The border and size helpers first check a BeConversionContext, and they
 * return the receiver unchanged when they skip, so calls can be chained. Text goes through
 * processMnemonic, which compares it against a string that decodeString reads from a table built
 * once when the object starts and decodes on first use. Other helpers resolve a control's
 * identifier, send a synthetic left click through the IDE event queue, and test whether a
 * component sits in a modal or settings-host window.
 */
package com.jetbrains.rdserver.ui.converters.utils

import com.intellij.codeInsight.codeVision.ui.popup.layouter.getCenter
import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.ui.ClickListener
import com.intellij.ui.border.IdeaTitledBorder
import com.intellij.ui.border.NamedBorder
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.codeWithMe.model.ReflectiveCalls
import com.jetbrains.ide.model.uiautomation.BeAbstractText
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeTitledBorder
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.rd.ui.bedsl.dsl.withBorder
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withMaxSize
import com.jetbrains.rd.ui.bedsl.dsl.withMinSize
import com.jetbrains.rd.ui.bedsl.dsl.withPreferredSize
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.ui.bedsl.util.BeUtil
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.ui.converters.BeConversionContext

import java.awt.Color
import java.awt.Component
import java.awt.Dialog
import java.awt.Dimension
import java.awt.Insets
import java.awt.Point
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.lang.reflect.InvocationTargetException

import javax.swing.JComponent
import javax.swing.JTree
import javax.swing.RootPaneContainer
import javax.swing.SwingUtilities
import javax.swing.plaf.UIResource

import org.jetbrains.annotations.Nls

internal object ComponentConverterUtil {
  /**
   * Copies the four basic properties. A component that isn't visible maps to invisibleState, which
   * defaults to Hidden, so a caller can choose a different ControlVisibility for invisible
   * components.
   */
  fun BeControl.initDefaultProperties(component: JComponent,
                                      invisibleState: ControlVisibility = ControlVisibility.Hidden) {
    visible.set(component.getControlVisibility(invisibleState))
    enabled.set(component.isEnabled)
    focusable.set(component.isFocusable)
    tooltip.set(component.toolTipText)
  }

  fun Component.getControlVisibility(invisibleState: ControlVisibility = ControlVisibility.Hidden): ControlVisibility {
    return when {
      !isVisible -> invisibleState
      else -> ControlVisibility.Visible
    }
  }

  /**
   * True only when all four sides are zero, so negative insets count as non-empty.
   */
  fun Insets.isEmpty(): Boolean = left == 0 && top == 0 && right == 0 && bottom == 0

  fun BeControl.withMargin(insets: Insets): BeControl {
    // With zero insets no margin is applied and the same instance is returned.
    if (insets.isEmpty()) return this
    // JBInsets values go through BeUtil.descale before the margin is built, while plain Insets are
    // passed through unchanged.
    val margin = if (insets is JBInsets) {
      BeMarginsBuilder.margin(BeUtil.descale(insets.left),
                              BeUtil.descale(insets.top),
                              BeUtil.descale(insets.right),
                              BeUtil.descale(insets.bottom))
    }
    else {
      BeMarginsBuilder.margin(insets.left, insets.top, insets.right, insets.bottom)
    }
    return withMargin(margin)
  }

  /**
   * Unlike withMargin, this copies the four values with no descaling and no empty check.
   */
  fun Insets.toBeMargin(): BeMargin = BeMarginsBuilder.margin(left, top, right, bottom)

  fun String.toBeLabel(): BeLabel {
    return BeLabel(false).apply { text.set(this@toBeLabel) }
  }

  /**
   * A border is skipped for toolbars and editor components in every context, for trees only inside
   * a scroll pane, and for any hidden component inside a tree grid.
   */
  private fun doNotConvertBorder(component: Component, conversionContext: BeConversionContext): Boolean {
    if (component is ActionToolbar) return true
    if (component is EditorComponentImpl) return true
    if (component is JTree) return conversionContext == BeConversionContext.SCROLL_PANE
    if (!component.isVisible && conversionContext == BeConversionContext.TREE_GRID) {
      return true
    }
    return false
  }

  fun BeControl.withBorder(component: JComponent, conversionContext: BeConversionContext): BeControl {
    if (doNotConvertBorder(component, conversionContext)) return this

    // A component without a border leaves the control unchanged.
    val border = component.border ?: return this

    if (border is IdeaTitledBorder) {
      // A titled border keeps its title, its left inside inset as a number and its outside insets
      // as an undescaled margin.
      return withBorder(BeTitledBorder(border.title, border.insideInsets.left, border.outsideInsets.toBeMargin()))
    }

    // Status bar widget borders are left out of the conversion
    fun specialCase(name: String?): Boolean {
      return name == JBUI.CurrentTheme.StatusBar.Widget.borderName() ||
             name == JBUI.CurrentTheme.StatusBar.Widget.iconBorderName()
    }

    // Named borders with one of the two status bar widget names return unchanged, and all other
    // named borders fall through to the margin conversion.
    if (border is NamedBorder) {
      if (specialCase(border.name)) {
        return this
      }
    }

    // Any other border becomes a margin from its insets for this component, and withMargin drops
    // it when all sides are zero.
    return withMargin(border.getBorderInsets(component))
  }

  private fun BeConversionContext.shouldConvertSizeConstraints(): Boolean {
    return when (this) {
      BeConversionContext.POPUP, BeConversionContext.TREE_GRID -> true
      else -> false
    }
  }

  fun BeControl.withSizeConstraints(component: JComponent, conversionContext: BeConversionContext): BeControl {
    if (!conversionContext.shouldConvertSizeConstraints()) return this

    var be = this

    // A size with a zero or negative width or height is not copied.
    fun isNotEmpty(size: Dimension): Boolean {
      return size.width > 0 && size.height > 0
    }

    // Only sizes set explicitly on the component are copied, not computed defaults. Each call
    // returns a control that is chained into be, in the order preferred, maximum, minimum.
    if (component.isPreferredSizeSet) {
      if (isNotEmpty(component.preferredSize)) {
        be = be.withPreferredSize(component.preferredSize.width, component.preferredSize.height)
      }
    }
    if (component.isMaximumSizeSet) {
      if (isNotEmpty(component.maximumSize)) {
        be = be.withMaxSize(component.maximumSize.width, component.maximumSize.height)
      }
    }
    if (component.isMinimumSizeSet) {
      if (isNotEmpty(component.minimumSize)) {
        be = be.withMinSize(component.minimumSize.width, component.minimumSize.height)
      }
    }
    return be
  }

  /**
   * Read by decodeString, using the low byte of an entry's first character as the index.
   */
  private val keyTable = intArrayOf(
    158, 92, 123, 104, 69, 220, 96, 174, 82, 49,
    138, 210, 178, 124, 199, 66, 243, 130, 5, 233,
    189, 237, 79, 229, 137, 164, 197, 255, 43, 204,
    214, 6, 201, 87, 212, 80, 142, 90, 159, 184,
    216, 47, 25, 26, 253, 121, 88, 126, 86, 217,
    0, 133, 249, 165, 107, 46, 36, 99, 53, 181,
    127, 144, 57, 42, 252, 95, 166, 67, 228, 196,
    147, 3, 35, 162, 56, 140, 98, 32, 41, 10,
    207, 139, 183, 97, 74, 227, 209, 242, 51, 163,
    76, 190, 122, 195, 23, 9, 54, 192, 250, 203,
    153, 37, 240, 83, 168, 116, 150, 193, 59, 63,
    155, 70, 186, 136, 205, 128, 223, 176, 33, 157,
    13, 106, 72, 226, 11, 244, 18, 102, 101, 24,
    208, 146, 117, 125, 145, 29, 251, 149, 100, 235,
    55, 119, 75, 143, 180, 161, 12, 84, 187, 182,
    232, 68, 115, 200, 103, 151, 191, 238, 171, 236,
    246, 48, 222, 81, 221, 2, 89, 206, 28, 91,
    94, 152, 173, 230, 224, 185, 38, 19, 85, 154,
    71, 111, 213, 134, 27, 34, 198, 129, 110, 61,
    30, 131, 215, 73, 156, 20, 167, 17, 188, 52,
    50, 58, 31, 231, 108, 218, 15, 172, 7, 247,
    78, 64, 170, 22, 65, 169, 135, 245, 175, 14,
    141, 77, 118, 21, 225, 60, 239, 109, 132, 179,
    177, 120, 248, 148, 160, 40, 241, 44, 8, 39,
    1, 234, 194, 62, 114, 202, 219, 113, 105, 112,
    16, 45, 211, 4, 254, 93
  )

  /**
   * Filled once when the object is initialised. decodeString reads entries by index and returns an
   * empty string for a null slot.
   */
  private val encodedStrings: Array<String?> = unpackEncodedStrings()

  /**
   * Holds decoded strings under the same index so that each entry is decoded at most once. Both
   * arrays have 19 slots.
   */
  private val decodedStringCache = arrayOfNulls<String>(19)

  // Builds the encrypted string table from two blobs of length-prefixed segments
  private fun unpackEncodedStrings(): Array<String?> {
    // Seven masks used in turn by character position within a segment, each combined with the
    // blob's key.
    val segmentMasks = intArrayOf(103, 92, 53, 37, 26, 68, 48)
    val strings = arrayOfNulls<String>(19)
    var count = 0
    // Each triple holds a blob, the length of its first segment and a key. Every later segment is
    // preceded by one character whose code gives its length. Entries from both blobs are appended
    // in order.
    for ((blob, firstLength, key) in listOf(Triple("", 6, 29), Triple("", 19, 104))) {
      if (blob.isEmpty()) continue
      var segmentLength = firstLength
      var position = -1
      while (true) {
        position++
        val chars = blob.substring(position, position + segmentLength).toCharArray()
        for (i in chars.indices) {
          // Each character is xored with the key combined with the mask for its position modulo
          // seven.
          chars[i] = (chars[i].code xor (key xor segmentMasks[i % 7])).toChar()
        }
        strings[count++] = String(chars).intern()
        position += segmentLength
        if (position >= blob.length) break
        segmentLength = blob[position].code
      }
    }
    return strings
  }

  // Decrypts one entry of the string table and caches the result
  private fun decodeString(mask: Int,
                           xorSeed: Int,
                           seed: Int): String {
    // The index is the low 16 bits of mask, seed and a constant xored together, and it must be
    // below 19 to stay inside both arrays.
    val index = (mask xor seed xor 0xFFFFB695.toInt() and 0xFFFF)
    if (decodedStringCache[index] == null) {
      // A null entry returns an empty string without caching it, so that entry is checked again on
      // every call.
      val chars = (encodedStrings[index] ?: return "").toCharArray()
      val key: Int = keyTable[chars[0].code and 0xFF]

      // Two working bytes come from xorSeed xor seed: bits 0–7 for w0 and bits 8–15 for w1. Each
      // is reduced by key and wrapped into 0..255, so a byte of 10 with a key of 30 becomes 236.
      var w0 = (xorSeed xor seed) and 0xFF
      var w1 = (xorSeed xor seed) and 0xFFFF shr 8
      w0 -= key
      if (w0 < 0) w0 += 256
      w1 -= key
      if (w1 < 0) w1 += 256
      // Even positions use w0 and odd positions use w1. After each character its byte is rotated
      // right by three bits within the byte and xored with the decoded character, so every output
      // depends on the ones before it.
      for (i in chars.indices) {
        val temp = chars[i]
        if (i % 2 == 0) {
          chars[i] = (temp.code xor w0).toChar()
          w0 = w0 ushr 3 or (w0 shl 5) xor chars[i].code and 0xFF
        }
        else {
          chars[i] = (temp.code xor w1).toChar()
          w1 = w1 ushr 3 or (w1 shl 5) xor chars[i].code and 0xFF
        }
      }
      val result = String(chars)
      decodedStringCache[index] = result.intern()
    }
    return decodedStringCache[index]!!
  }

  internal fun BeAbstractText.setTextFrom(@Nls text: String?, currentForeground: Color? = null, mnemonicIndex: Int = -1) {
    // processMnemonic also sets shortcutIndex on this control as a side effect.
    val textWithoutMnemonic = processMnemonic(this, text, mnemonicIndex)
    if (this is BeRichText) {
      // Rich text is given the foreground only when it isn't a UIResource colour. Subtypes other
      // than BeRichText and BeLabel get no text.
      this.text.set(textWithoutMnemonic.toRichText(currentForeground.getCustomForeground()))
    }
    else if (this is BeLabel) {
      this.text.set(textWithoutMnemonic)
    }
  }

  private fun processMnemonic(target: BeAbstractText, @Nls text: String?, mnemonicIndex: Int): String {
    // Null text is treated as empty.
    val actualText = text ?: ""

    // Text that starts with the string decoded here, ignoring case, is returned unchanged and
    // shortcutIndex is left untouched.
    if (actualText.startsWith(decodeString(1863612881, -1863609138, 75507956436820L.toInt()), ignoreCase = true)) {
      return actualText
    }

    var removedText = actualText
    val mnemonic = when {
      // A negative index means it is taken from the text: UIUtil strips the mnemonic marker and
      // reports the display index. A given index is used as it is, and the text is kept unchanged.
      mnemonicIndex < 0 -> {
        removedText = UIUtil.removeMnemonic(actualText)
        UIUtil.getDisplayMnemonicIndex(actualText)
      }
      else -> mnemonicIndex
    }

    target.shortcutIndex.set(mnemonic)
    return removedText
  }

  internal fun Color?.getCustomForeground(): Color? {
    // A UIResource colour counts as no custom foreground and yields null.
    return if (this is UIResource) null else this
  }

  internal val BeControl.controlOrDataId: String
    get() {
      // A non-empty controlId wins. Otherwise the dataId string is used, or an empty string when
      // dataId holds no value.
      val controlId = controlId.value
      if (controlId.isNotEmpty()) return controlId
      return dataId.valueOrNull?.toString().orEmpty()
    }

  internal fun JComponent.sendSyntheticClick(clickCount: Int, bounds: Rectangle?) {
    // The click lands at the centre of bounds, or at (0, 0) when bounds is null.
    val point = when {
      bounds != null -> bounds.getCenter()
      else -> Point()
    }
    // The event time comes from a reflectively resolved call
    val eventTime = try {
      // The reflective result is cast to Long and used as the event time. An
      // InvocationTargetException is unwrapped so the caller sees the underlying exception.
      ReflectiveCalls.method(-3025826639121548325L, 80731928319868L)
        .invoke(null, *ReflectiveCalls.arguments()) as Long
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
    // A left-button press with BUTTON1_DOWN_MASK, no popup trigger, and the given click count.
    val event = ClickListener.SyntheticClickEvent(
      this, eventTime, InputEvent.BUTTON1_DOWN_MASK, point.x, point.y, clickCount,
      false, MouseEvent.BUTTON1
    )
    IdeEventQueue.getInstance().dispatchEvent(event)
  }

  internal fun isComponentInModalWindowLikeContext(component: Component?): Boolean {
    if (component == null) return false

    // A component with no window ancestor is never treated as modal-like.
    val parent = SwingUtilities.getWindowAncestor(component) ?: return false
    if (parent.isWindowOrItsAncestorModal()) return true

    // A window that isn't modal still counts if its root pane has SETTINGS_HOST_WINDOW_KEY set to
    // exactly true.
    val rootPane = (parent as? RootPaneContainer)?.rootPane ?: return false
    return rootPane.getClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY) == true
  }

  internal fun Window.isWindowOrItsAncestorModal(): Boolean{
    // Walks the owner chain recursively and returns true at the first modal Dialog. It ends with
    // false at a window that has no owner.
    return (this is Dialog && this.isModal) || (this.owner?.isWindowOrItsAncestorModal() ?: false)
  }
}
