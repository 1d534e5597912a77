package com.jetbrains.rdserver.lux.local

import com.jetbrains.rd.ide.model.LxLocalComponent
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import javax.swing.JComponent

/** Finds the components of a lux window the client shows with its own controls, and binds them. */
interface LuxBackendLocalBinder {
  fun accept(entity: JComponent, rootComponent: LuxComponentAdapter): AcceptBehavior

  fun bind(lifetime: Lifetime, entity: JComponent, rootComponent: LuxComponentAdapter): BindingInfo?

  enum class AcceptBehavior { ACCEPT_SKIP_SUBTREE, DO_NOT_ACCEPT }

  data class BindingInfo(val localComponent: LxLocalComponent, val hostComponent: JComponent)
}
