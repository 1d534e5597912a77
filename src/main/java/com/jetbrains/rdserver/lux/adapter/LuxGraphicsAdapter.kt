/*
 * Draws a window for a remote client into an off-screen ARGB image sized to the window times the
 * display scale, and counts the drawing calls made through the graphics it hands out. Each
 * createGraphics wraps a fresh Graphics2D of the buffer in CountingGraphics, pre-scaled and given
 * the color, background and font last set on the adapter. All wrappers share one counter. flush
 * disposes the handed-out graphics, drawOperationsCollected reads the counter and clear resets it,
 * so a caller can tell whether anything was drawn between two clears.
 */
package com.jetbrains.rdserver.lux.adapter

import com.jetbrains.rdserver.lux.awt.graphics.LuxGraphicsConfiguration
import com.jetbrains.rdserver.lux.services.LuxHostConnection
import java.awt.Color
import java.awt.Composite
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Image
import java.awt.Paint
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.Shape
import java.awt.Stroke
import java.awt.Window
import java.awt.font.GlyphVector
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.awt.image.BufferedImageOp
import java.awt.image.ImageObserver
import java.awt.image.RenderedImage
import java.awt.image.renderable.RenderableImage
import java.text.AttributedCharacterIterator
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.ceil

/**
 * Renders a window for the client of [connection]: into a back buffer of the window's size at the
 * client's scale, counting the draw operations made since the last [clear].
 */
class LuxGraphicsAdapter(val connection: LuxHostConnection, private val window: Window) {
  /**
   * Set by setGraphicsConfiguration; its scale takes priority over the window's own device
   * transform.
   */
  private var configuration: LuxGraphicsConfiguration? = null
  private var buffer: BufferedImage? = null
  private val operations = AtomicInteger()
  private val handedOut = ArrayList<Graphics2D>()
  /**
   * Color, background and font are applied only to graphics created after they are set; graphics
   * already handed out keep theirs.
   */
  private var color: Color? = null
  private var background: Color? = null
  private var font: Font? = null

  /**
   * Falls back from the set configuration to the x scale of the window's device transform, then to
   * 1.0 when the window has no graphics configuration.
   */
  private val scale: Double
    get() = configuration?.scale ?: window.graphicsConfiguration?.defaultTransform?.scaleX ?: 1.0

  /** The image the window is drawn into, made anew when the window's size changes. */
  val backBuffer: BufferedImage
    get() {
      // Sizes are rounded up and kept at least 1, since BufferedImage rejects a zero size. For
      // example, a 101 by 0 window at scale 1.5 gives 152 by 1.
      val width = ceil(window.width * scale).toInt().coerceAtLeast(1)
      val height = ceil(window.height * scale).toInt().coerceAtLeast(1)
      // A buffer of the same size is reused with its pixels. Any size change makes a new, empty
      // image, and graphics created earlier keep drawing into the old one.
      buffer?.takeIf { it.width == width && it.height == height }?.let { return it }
      return BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).also { buffer = it }
    }

  fun createGraphics(): Graphics2D {
    val g = backBuffer.createGraphics()
    // Callers draw in window coordinates and the result fills the scaled buffer.
    g.scale(scale, scale)
    color?.let { g.color = it }
    background?.let { g.background = it }
    font?.let { g.font = it }
    return CountingGraphics(g, operations).also { handedOut.add(it) }
  }

  /**
   * Uses a throwaway graphics of the buffer, disposed right away, so this call may create the
   * buffer; it adds nothing to the counter.
   */
  fun getFontMetrics(font: Font): FontMetrics {
    val g = backBuffer.createGraphics()
    try {
      return g.getFontMetrics(font)
    } finally {
      g.dispose()
    }
  }

  fun setColor(c: Color) {
    color = c
  }

  fun setBackground(c: Color) {
    background = c
  }

  fun setFont(f: Font) {
    font = f
  }

  fun setGraphicsConfiguration(gc: LuxGraphicsConfiguration) {
    configuration = gc
  }

  /** Ends the drawing: the graphics handed out are disposed. */
  fun flush() {
    // The list is empty after this, so a second flush does nothing.
    handedOut.forEach { it.dispose() }
    handedOut.clear()
  }

  fun drawOperationsCollected(): Int = operations.get()

  /**
   * Only the counter is reset; the buffer keeps its pixels.
   */
  fun clear() = operations.set(0)

  fun dispose() {
    // A later read of backBuffer builds a new image.
    flush()
    buffer = null
  }

  // Draws through [g], counting each drawing call in [count]
  private class CountingGraphics(private val g: Graphics2D, private val count: AtomicInteger) : Graphics2D() {
    /**
     * The count is taken before the call runs, so a call that throws is still counted.
     */
    private fun <T> op(action: () -> T): T {
      count.incrementAndGet()
      return action()
    }

    /**
     * A copy shares the same counter, so drawing through it adds to the adapter's total.
     */
    override fun create(): Graphics = CountingGraphics(g.create() as Graphics2D, count)
    override fun dispose() = g.dispose()

    /**
     * Each drawing call and copyArea counts one, whatever it draws. Calls not overridden here
     * reach these through the base class, so drawRect counts once per line the base class draws
     * for it.
     */
    override fun draw(s: Shape) = op { g.draw(s) }
    override fun fill(s: Shape) = op { g.fill(s) }
    override fun drawImage(img: Image?, xform: AffineTransform?, obs: ImageObserver?) = op { g.drawImage(img, xform, obs) }
    override fun drawImage(img: BufferedImage?, filter: BufferedImageOp?, x: Int, y: Int) = op { g.drawImage(img, filter, x, y) }
    override fun drawRenderedImage(img: RenderedImage?, xform: AffineTransform?) = op { g.drawRenderedImage(img, xform) }
    override fun drawRenderableImage(img: RenderableImage?, xform: AffineTransform?) = op { g.drawRenderableImage(img, xform) }
    override fun drawString(str: String, x: Int, y: Int) = op { g.drawString(str, x, y) }
    override fun drawString(str: String, x: Float, y: Float) = op { g.drawString(str, x, y) }
    override fun drawString(it: AttributedCharacterIterator, x: Int, y: Int) = op { g.drawString(it, x, y) }
    override fun drawString(it: AttributedCharacterIterator, x: Float, y: Float) = op { g.drawString(it, x, y) }
    override fun drawGlyphVector(gv: GlyphVector, x: Float, y: Float) = op { g.drawGlyphVector(gv, x, y) }
    override fun copyArea(x: Int, y: Int, width: Int, height: Int, dx: Int, dy: Int) = op { g.copyArea(x, y, width, height, dx, dy) }
    override fun drawLine(x1: Int, y1: Int, x2: Int, y2: Int) = op { g.drawLine(x1, y1, x2, y2) }
    override fun fillRect(x: Int, y: Int, width: Int, height: Int) = op { g.fillRect(x, y, width, height) }
    override fun clearRect(x: Int, y: Int, width: Int, height: Int) = op { g.clearRect(x, y, width, height) }
    override fun drawRoundRect(x: Int, y: Int, w: Int, h: Int, aw: Int, ah: Int) = op { g.drawRoundRect(x, y, w, h, aw, ah) }
    override fun fillRoundRect(x: Int, y: Int, w: Int, h: Int, aw: Int, ah: Int) = op { g.fillRoundRect(x, y, w, h, aw, ah) }
    override fun drawOval(x: Int, y: Int, width: Int, height: Int) = op { g.drawOval(x, y, width, height) }
    override fun fillOval(x: Int, y: Int, width: Int, height: Int) = op { g.fillOval(x, y, width, height) }
    override fun drawArc(x: Int, y: Int, w: Int, h: Int, start: Int, arc: Int) = op { g.drawArc(x, y, w, h, start, arc) }
    override fun fillArc(x: Int, y: Int, w: Int, h: Int, start: Int, arc: Int) = op { g.fillArc(x, y, w, h, start, arc) }
    override fun drawPolyline(xs: IntArray, ys: IntArray, n: Int) = op { g.drawPolyline(xs, ys, n) }
    override fun drawPolygon(xs: IntArray, ys: IntArray, n: Int) = op { g.drawPolygon(xs, ys, n) }
    override fun fillPolygon(xs: IntArray, ys: IntArray, n: Int) = op { g.fillPolygon(xs, ys, n) }
    override fun drawImage(img: Image?, x: Int, y: Int, obs: ImageObserver?) = op { g.drawImage(img, x, y, obs) }
    override fun drawImage(img: Image?, x: Int, y: Int, w: Int, h: Int, obs: ImageObserver?) = op { g.drawImage(img, x, y, w, h, obs) }
    override fun drawImage(img: Image?, x: Int, y: Int, bg: Color?, obs: ImageObserver?) = op { g.drawImage(img, x, y, bg, obs) }
    override fun drawImage(img: Image?, x: Int, y: Int, w: Int, h: Int, bg: Color?, obs: ImageObserver?) =
      op { g.drawImage(img, x, y, w, h, bg, obs) }
    override fun drawImage(img: Image?, dx1: Int, dy1: Int, dx2: Int, dy2: Int, sx1: Int, sy1: Int, sx2: Int, sy2: Int, obs: ImageObserver?) =
      op { g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, obs) }
    override fun drawImage(img: Image?, dx1: Int, dy1: Int, dx2: Int, dy2: Int, sx1: Int, sy1: Int, sx2: Int, sy2: Int, bg: Color?, obs: ImageObserver?) =
      op { g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bg, obs) }

    /**
     * State and transform calls pass straight to the wrapped graphics without counting.
     */
    override fun hit(rect: Rectangle, s: Shape, onStroke: Boolean) = g.hit(rect, s, onStroke)
    override fun getDeviceConfiguration() = g.deviceConfiguration
    override fun setComposite(comp: Composite) = g.setComposite(comp)
    override fun setPaint(paint: Paint?) = g.setPaint(paint)
    override fun setStroke(s: Stroke) = g.setStroke(s)
    override fun setRenderingHint(key: RenderingHints.Key, value: Any?) = g.setRenderingHint(key, value)
    override fun getRenderingHint(key: RenderingHints.Key): Any? = g.getRenderingHint(key)
    override fun setRenderingHints(hints: MutableMap<*, *>) = g.setRenderingHints(hints)
    override fun addRenderingHints(hints: MutableMap<*, *>) = g.addRenderingHints(hints)
    override fun getRenderingHints(): RenderingHints = g.renderingHints
    override fun translate(x: Int, y: Int) = g.translate(x, y)
    override fun translate(tx: Double, ty: Double) = g.translate(tx, ty)
    override fun rotate(theta: Double) = g.rotate(theta)
    override fun rotate(theta: Double, x: Double, y: Double) = g.rotate(theta, x, y)
    override fun scale(sx: Double, sy: Double) = g.scale(sx, sy)
    override fun shear(shx: Double, shy: Double) = g.shear(shx, shy)
    override fun transform(tx: AffineTransform) = g.transform(tx)
    override fun setTransform(tx: AffineTransform) = g.setTransform(tx)
    override fun getTransform(): AffineTransform = g.transform
    override fun getPaint(): Paint? = g.paint
    override fun getComposite(): Composite = g.composite
    override fun setBackground(color: Color?) = g.setBackground(color)
    override fun getBackground(): Color? = g.background
    override fun getStroke(): Stroke = g.stroke
    override fun clip(s: Shape?) = g.clip(s)
    override fun getFontRenderContext() = g.fontRenderContext
    override fun getColor(): Color? = g.color
    override fun setColor(c: Color?) = g.setColor(c)
    override fun setPaintMode() = g.setPaintMode()
    override fun setXORMode(c: Color) = g.setXORMode(c)
    override fun getFont(): Font = g.font
    override fun setFont(font: Font?) = g.setFont(font)
    override fun getFontMetrics(f: Font): FontMetrics = g.getFontMetrics(f)
    override fun getClipBounds(): Rectangle? = g.clipBounds
    override fun clipRect(x: Int, y: Int, width: Int, height: Int) = g.clipRect(x, y, width, height)
    override fun setClip(x: Int, y: Int, width: Int, height: Int) = g.setClip(x, y, width, height)
    override fun getClip(): Shape? = g.clip
    override fun setClip(clip: Shape?) = g.setClip(clip)
  }
}
