// Stand-in for the IDE platform's image helper (com.intellij.util.ui): an image sized for a configuration's scale.
package com.intellij.util.ui

import java.awt.GraphicsConfiguration
import java.awt.image.BufferedImage
import kotlin.math.ceil

object ImageUtil {
  @JvmStatic
  fun createImage(gc: GraphicsConfiguration?, width: Int, height: Int, type: Int): BufferedImage {
    val scale = gc?.defaultTransform?.scaleX ?: 1.0
    return BufferedImage(ceil(width * scale).toInt().coerceAtLeast(1), ceil(height * scale).toInt().coerceAtLeast(1), type)
  }
}
