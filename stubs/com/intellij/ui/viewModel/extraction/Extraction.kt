// Stand-in for the IDE platform's tool window extraction (com.intellij.ui.viewModel.extraction): how a
// tool window is shown to a remote client, declared by extractors, extension points or factories.
package com.intellij.ui.viewModel.extraction

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.wm.ToolWindowFactory

enum class ToolWindowExtractorMode {
  MIRROR, FALLBACK, DISABLE, PROJECTOR_INSTANCING, PROJECTOR_STEALING, PER_CLIENT, UNSUPPORTED;

  val isUnsupported: Boolean get() = this == UNSUPPORTED
}

class ToolWindowExtractorEP(val id: String, val mode: ToolWindowExtractorMode) {
  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<ToolWindowExtractorEP> = ExtensionPointName("")
  }
}

interface ToolWindowViewModelExtractor {
  fun accepts(toolWindowId: String): Boolean
  fun getMode(): ToolWindowExtractorMode

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<ToolWindowViewModelExtractor> = ExtensionPointName("")
  }
}

/** A tool window factory whose content is a view model each client shows itself. */
interface ViewModelToolWindowFactory : ToolWindowFactory
