/*
 * Describes a client screen to AWT as one graphics configuration with its own raster device. The
 * device reports that configuration as its only one and as its default. The color model is 24-bit
 * RGB. The default transform scales by `scale`, bounds are handed out as copies, and equality
 * depends only on bounds and scale.
 */
package com.jetbrains.rdserver.lux.awt.graphics

import java.awt.GraphicsConfiguration
import java.awt.GraphicsDevice
import java.awt.Rectangle
import java.awt.Transparency
import java.awt.geom.AffineTransform
import java.awt.image.ColorModel
import java.awt.image.DirectColorModel

/**
 * The configuration of a client's screen: its [bounds] and [scale], on a device of its own.
 */
class LuxGraphicsConfiguration(private val bounds: Rectangle, val scale: Double) : GraphicsConfiguration() {
  /**
   * An anonymous device whose only configuration is this one, so a lookup from the device leads
   * back here.
   */
  private val device = object : GraphicsDevice() {
    override fun getType(): Int = TYPE_RASTER_SCREEN
    override fun getIDstring(): String = "lux"
    override fun getConfigurations(): Array<GraphicsConfiguration> = arrayOf(this@LuxGraphicsConfiguration)
    override fun getDefaultConfiguration(): GraphicsConfiguration = this@LuxGraphicsConfiguration
  }

  override fun getDevice(): GraphicsDevice = device
  /**
   * A 24-bit direct model with separate red, green and blue masks and no alpha.
   */
  override fun getColorModel(): ColorModel = DirectColorModel(24, 0xff0000, 0x00ff00, 0x0000ff)
  override fun getColorModel(transparency: Int): ColorModel =
    if (transparency == Transparency.OPAQUE) colorModel else ColorModel.getRGBdefault()
  /**
   * Scales both axes by `scale`; with 2.0, a 10-unit line covers 20 device pixels.
   */
  override fun getDefaultTransform(): AffineTransform = AffineTransform.getScaleInstance(scale, scale)
  override fun getNormalizingTransform(): AffineTransform = AffineTransform()
  /**
   * Returns a new Rectangle, so a caller changing it leaves the stored bounds unchanged.
   */
  override fun getBounds(): Rectangle = Rectangle(bounds)

  /**
   * Two instances for the same bounds and scale are equal, and `hashCode` uses the same two
   * fields.
   */
  override fun equals(other: Any?): Boolean = other is LuxGraphicsConfiguration && other.bounds == bounds && other.scale == scale
  override fun hashCode(): Int = bounds.hashCode() * 31 + scale.hashCode()
}
