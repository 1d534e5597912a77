package com.jetbrains.rdserver.lux.awt

import com.jetbrains.rdserver.lux.adapter.LuxPanelAdapter

/** A host window whose content the client draws through its [adapter]. */
interface LuxWindowWithAdapter {
  val adapter: LuxPanelAdapter
}
