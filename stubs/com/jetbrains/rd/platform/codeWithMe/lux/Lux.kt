// Stand-in for the rd platform's lux helpers (com.jetbrains.rd.platform.codeWithMe.lux): AWT values as
// lux models, and the host's image cache, which tells of the images it drops.
package com.jetbrains.rd.platform.codeWithMe.lux

import com.jetbrains.rd.ide.model.LxCursor
import com.jetbrains.rd.ide.model.LxPoint
import com.jetbrains.rd.ide.model.LxSize
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Point
import java.util.concurrent.CopyOnWriteArrayList

fun Point.toLx(): LxPoint = LxPoint(x.toDouble(), y.toDouble())
fun Dimension.toLx(): LxSize = LxSize(width, height)
fun Cursor.toLx(): LxCursor = LxCursor(type)

class LuxImageCache {
  class Backend {
    private val removalHandlers = CopyOnWriteArrayList<(List<Long>) -> Unit>()

    fun onItemsRemoved(handler: (List<Long>) -> Unit) {
      removalHandlers.add(handler)
    }
  }
}
