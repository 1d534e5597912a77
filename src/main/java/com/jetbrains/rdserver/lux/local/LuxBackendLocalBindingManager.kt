/*
 * Waits until an adapter's window first shows and then walks its component tree depth-first. The
 * first binder that accepts a `JComponent` binds it under a child lifetime of its own, registers
 * the result with the adapter, and the walk skips that component's children. Components no binder
 * accepts are walked into if they are containers.
 */
package com.jetbrains.rdserver.lux.local

import com.jetbrains.rd.ui.bindable.showingProperty
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import java.awt.Component
import java.awt.Container
import javax.swing.JComponent

object LuxBackendLocalBindingManager {
  /**
   * Binders are tried in list order, and the first one that accepts a component wins.
   */
  private val binders: List<LuxBackendLocalBinder> = listOf(LuxBackendLocalBeControlBinder())

  /** Once the adapter's window shows, binds the local components found in it for the [lifetime]. */
  fun bindLocalComponentsIfNeeded(lifetime: Lifetime, adapter: LuxComponentAdapter) {
    // A child of `lifetime` that ends early if `lifetime` ends. It is terminated after the first
    // show, which stops further showing events from binding again.
    val waiting = LifetimeDefinition(lifetime)
    adapter.window.showingProperty().advise(waiting) { showing ->
      if (showing && waiting.isAlive) {
        // Terminating before binding, together with the `isAlive` check, lets the tree be bound at
        // most once.
        waiting.terminate()
        // Bindings take the outer `lifetime`, because `waiting` has just ended.
        bindTree(lifetime, adapter.window, adapter)
      }
    }
  }

  private fun bindTree(lifetime: Lifetime, component: Component, adapter: LuxComponentAdapter) {
    if (component is JComponent) {
      // Only `ACCEPT_SKIP_SUBTREE` selects a binder; if every binder answers `DO_NOT_ACCEPT`, the
      // walk goes on to the children.
      val binder = binders.firstOrNull { it.accept(component, adapter) == LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE }
      if (binder != null) {
        // Each binding gets its own child lifetime, so it can end without ending the others.
        val binding = LifetimeDefinition(lifetime)
        val info = binder.bind(binding, component, adapter)
        // A null result means nothing was bound, so its lifetime ends at once, releasing anything
        // the binder attached to it.
        if (info == null) binding.terminate() else adapter.addLocalComponent(binding, info.localComponent)
        // The return skips the accepted component's children.
        return
      }
    }
    (component as? Container)?.components?.forEach { bindTree(lifetime, it, adapter) }
  }
}
