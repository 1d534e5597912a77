// Stand-in for the rd UI's component bindings (com.jetbrains.rd.ui.bindable): whether a component shows, as a property.
package com.jetbrains.rd.ui.bindable

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.ISource
import java.awt.Component
import java.awt.event.HierarchyEvent
import java.awt.event.HierarchyListener

fun Component.showingProperty(): IPropertyView<Boolean> {
  val component = this
  return object : IPropertyView<Boolean> {
    override val value: Boolean get() = component.isShowing
    override val change = object : ISource<Boolean> {
      override fun advise(lifetime: Lifetime, handler: (Boolean) -> Unit) {
        val listener = HierarchyListener { e ->
          if (e.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong() != 0L) handler(component.isShowing)
        }
        lifetime.bracketIfAlive({ component.addHierarchyListener(listener) }, { component.removeHierarchyListener(listener) })
      }
    }

    override fun advise(lifetime: Lifetime, handler: (Boolean) -> Unit) {
      change.advise(lifetime, handler)
      handler(value)
    }
  }
}
