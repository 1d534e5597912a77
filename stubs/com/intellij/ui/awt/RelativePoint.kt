// Stand-in for the IDE platform's RelativePoint (com.intellij.ui.awt): a point in a component's coordinates.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point

class RelativePoint(val originalComponent: Component, val originalPoint: Point) {
  /** The point on the screen; a component not on screen counts from its top ancestor's corner. */
  val screenPoint: Point
    get() {
      if (originalComponent.isShowing) {
        return originalComponent.locationOnScreen.also { it.translate(originalPoint.x, originalPoint.y) }
      }
      val result = Point(originalPoint)
      var current: Component? = originalComponent
      while (current?.parent != null) {
        result.translate(current.x, current.y)
        current = current.parent
      }
      return result
    }
}
