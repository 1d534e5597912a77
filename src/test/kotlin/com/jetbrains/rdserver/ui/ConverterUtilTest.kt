/*
 * Tests the ComponentConverterUtil helpers that copy Swing state onto Be* model controls:
 * visibility, margins from insets and borders, size constraints, label text, a synthetic mouse
 * click and the modal check. The margin extension runs withBorder on a fresh BeControl in a chosen
 * BeConversionContext and reads back the margin. Each assertion therefore shows which border,
 * component kind and context yield a margin and which yield none.
 */
package com.jetbrains.rdserver.ui

import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.ui.border.IdeaTitledBorder
import com.intellij.ui.border.NamedBorder
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.JBUI
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeSize
import com.jetbrains.ide.model.uiautomation.BeTitledBorder
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.rdserver.ui.converters.BeConversionContext.DEFAULT
import com.jetbrains.rdserver.ui.converters.BeConversionContext.POPUP
import com.jetbrains.rdserver.ui.converters.BeConversionContext.SCROLL_PANE
import com.jetbrains.rdserver.ui.converters.BeConversionContext.TREE_GRID
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil
import java.awt.Dimension
import java.awt.Insets
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTree
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

class ConverterUtilTest {
  private fun JComponent.margin(context: com.jetbrains.rdserver.ui.converters.BeConversionContext = DEFAULT) =
    with(ComponentConverterUtil) { BeControl().withBorder(this@margin, context).margin.value }

  @Test
  fun `an invisible component converts as hidden`() {
    val control = BeControl()
    // A Swing component with isVisible false maps to ControlVisibility.Hidden.
    with(ComponentConverterUtil) { control.initDefaultProperties(JButton().apply { isVisible = false }) }
    assertEquals(ControlVisibility.Hidden, control.visible.value)
  }

  @Test
  fun `insets and borders become margins except where skipped`() {
    // Scale factor 2 holds only for this call and is restored in finally, so later conversions run
    // at scale 1. The expected margin holds the numbers passed, not doubled, reordered from the
    // insets' top, left, bottom, right to left, top, right, bottom: (1, 2, 3, 4) → BeMargin(2, 1,
    // 4, 3).
    JBUI.scaleFactor = 2f
    try {
      assertEquals(BeMargin(2, 1, 4, 3), with(ComponentConverterUtil) { BeControl().withMargin(JBInsets(1, 2, 3, 4)).margin.value })
    }
    finally {
      JBUI.scaleFactor = 1f
    }
    val empty = BorderFactory.createEmptyBorder(1, 2, 3, 4)
    assertEquals(BeMargin(2, 1, 4, 3), JPanel().apply { border = empty }.margin())
    // An empty border of all zeros yields no margin.
    assertNull(JPanel().apply { border = BorderFactory.createEmptyBorder() }.margin())
    val titled = JPanel().apply { border = IdeaTitledBorder("General", 10, Insets(4, 0, 2, 0)) }
    // A titled border keeps its title and its second argument and maps its insets the same way:
    // top 4 and bottom 2 → BeMargin(0, 4, 0, 2).
    assertEquals(BeTitledBorder("General", 10, BeMargin(0, 4, 0, 2)), with(ComponentConverterUtil) { BeControl().withBorder(titled, DEFAULT).border.value })
    // A border named with the status-bar widget's name gives no margin, while a border under any
    // other name gives the margin of the border it wraps.
    assertNull(JPanel().apply { border = NamedBorder(JBUI.CurrentTheme.StatusBar.Widget.borderName(), empty) }.margin())
    assertEquals(BeMargin(2, 1, 4, 3), JPanel().apply { border = NamedBorder("other", empty) }.margin())
    // A toolbar, a tree in the SCROLL_PANE context and an invisible panel in the TREE_GRID context
    // all get no margin, even with a non-empty border.
    assertNull(object : JPanel(), ActionToolbar {}.apply { border = empty }.margin())
    assertNull(JTree().apply { border = empty }.margin(SCROLL_PANE))
    assertNull(JPanel().apply { border = empty; isVisible = false }.margin(TREE_GRID))
  }

  @Test
  fun `size constraints convert only in popups`() {
    val sized = JPanel().apply { preferredSize = Dimension(2, 1); maximumSize = Dimension(0, 5) }
    with(ComponentConverterUtil) {
      // Only POPUP copies the preferred size; a maximum with zero width is expected to give no
      // maxSize, and DEFAULT gives no preferred size.
      assertEquals(BeSize(2, 1), BeControl().withSizeConstraints(sized, POPUP).preferredSize.value)
      assertNull(BeControl().withSizeConstraints(sized, POPUP).maxSize.value)
      assertNull(BeControl().withSizeConstraints(sized, DEFAULT).preferredSize.value)
    }
  }

  @Test
  fun `text, synthetic click and modal check`() {
    with(ComponentConverterUtil) {
      // The mnemonic prefix is a hidden string (""), so every text is taken as it is.
      val label = BeLabel(false).apply { setTextFrom("&Open", null, 0) }
      assertEquals("&Open", label.text.value)
      assertEquals(-1, label.shortcutIndex.value)

      val clicks = ArrayList<String>()
      val button = JButton("Go").apply { setBounds(0, 0, 40, 20) }
      button.addMouseListener(object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent) {
          clicks.add("${e.x},${e.y},${e.clickCount},${e.`when` > 0}")
        }
      })
      // The click lands at the centre of the bounds, (40/2, 20/2) = (20, 10), with the given click
      // count 2 and a positive timestamp.
      button.sendSyntheticClick(2, button.bounds)
      assertEquals(listOf("20,10,2,true"), clicks)

      // The button sits in no window, so it is not in a modal-like context.
      assertFalse(isComponentInModalWindowLikeContext(button))
    }
  }
}
