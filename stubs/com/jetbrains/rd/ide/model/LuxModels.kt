// Stand-in for the protocol's lux models (com.jetbrains.rd.ide.model): the windows the host draws for
// a client, each a panel of reactive properties both sides read and write, and the events the client sends.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.RdCall
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap
import java.awt.geom.Point2D

/** A property without a value until set; [advise] replays only a set value. */
class LxOptProperty<T : Any> : ISource<T> {
  private val property = OptProperty<T>()
  val valueOrNull: T? get() = property.value
  fun valueOrDefault(default: T): T = property.value ?: default
  fun set(value: T) = property.set(value)
  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) = property.advise(lifetime) { if (it != null) handler(it) }
}

enum class LuxLayoutSource { Frontend }

class LxPoint(x: kotlin.Double, y: kotlin.Double) : Point2D.Double(x, y)
data class LxSize(val width: Int, val height: Int)
data class LxCursor(val type: Int)
data class LxGraphicsConfiguration(val x: Int, val y: Int, val width: Int, val height: Int, val scale: Double)

abstract class LxEvent
enum class LxMouseEventType { Pressed, Released, Clicked, Moved, Dragged }
data class LxMouseEvent(val type: LxMouseEventType, val x: Int, val y: Int, val button: Int = 1, val clickCount: Int = 1, val modifiers: Int = 0) : LxEvent()
enum class LxKeyEventType { Pressed, Released, Typed }
data class LxKeyEvent(val type: LxKeyEventType, val keyCode: Int, val keyChar: Char, val modifiers: Int = 0) : LxEvent()

abstract class LxLocalComponent
class LxLocalBeControl(val control: BeControl) : LxLocalComponent()
data class LxLocalComponentId(val id: Int)

/** A window of the host the client draws: the host sends its state, the client its placement and input. */
class LxPanel(layoutSource: LuxLayoutSource) {
  val position = LxOptProperty<LxPoint>()
  val size = LxOptProperty<LxSize>()
  val preferredSize = LxOptProperty<LxSize>()
  val visible = LxOptProperty<Boolean>()
  val graphicsConfiguration = LxOptProperty<LxGraphicsConfiguration>()
  val cursor = LxOptProperty<LxCursor>()
  val events = Signal<LxEvent>()
  val unprocessedKeyEvents = Signal<LxKeyEvent>()
  val forceRepaint = RdCall<Unit, Unit>()
  val localComponents = ViewableMap<LxLocalComponentId, LxLocalComponent>()
  val location: String get() = "LxPanel@" + Integer.toHexString(hashCode())
}

abstract class LxWindowRef
class LxIdeFrameRef : LxWindowRef()
class LxNonLuxWindowRef : LxWindowRef()
data class LxLuxWindowRef(val luxId: Int) : LxWindowRef()

/** The panels bound to a client, by lux id, and the images it may drop. */
class LuxModel {
  val panels = ViewableMap<Int, LxPanel>()
  val removedImages = Signal<List<Long>>()
}

val IProtocol.luxModel: LuxModel get() = getOrCreateExtension(LuxModel::class) { LuxModel() }
