/*
 * Decides which Swing components inside a Lux-hosted window are replaced by a backend control
 * model, and binds them. A traversal calls accept for each component, which returns
 * ACCEPT_SKIP_SUBTREE for eligible components and DO_NOT_ACCEPT otherwise. bind is then called on
 * an accepted component. It converts the component to a model track tied to the given lifetime and
 * suppresses the component's local painting for that same lifetime. It returns the track together
 * with the component that hosts it.
 */
package com.jetbrains.rdserver.lux.local

import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.RemoteTransferUIManager
import com.intellij.ui.jcef.JBCefBrowser
import com.jetbrains.rd.ide.model.LxLocalBeControl
import com.jetbrains.rd.platform.util.TreeTraverse
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel

import java.awt.Component
import java.awt.Dialog
import java.awt.Window

import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.RootPaneContainer

internal class LuxBackendLocalBeControlBinder : LuxBackendLocalBinder {

  /**
   * Editors pass only if every check fails: forbidden editors, diff editors, editors in the
   * settings host window, editors in a modal window or in a window whose owner chain contains a
   * modal dialog, and editors nested in a scroll pane.
   */
  private fun shouldAcceptEditor(entity: EditorComponentImpl, rootComponent: LuxComponentAdapter): Boolean {
    val editor = entity.editor

    if (RemoteTransferUIManager.isBeControlizationForbiddenInLux(editor)) {
      return false
    }

    if (editor.editorKind == EditorKind.DIFF) {
      // Diff editors are not accepted
      return false
    }
    else {
      if ((rootComponent.window as? RootPaneContainer)?.rootPane?.getClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY) == true) {
        // We won't decompose own Settings window
        return false
      }

      if (isWindowOrItsAncestorModal(window = rootComponent.window)) {
        return false
      }

      // The walk starts at the editor's own component, so any JScrollPane on its parent chain
      // rejects the editor.
      return !isInsideScrollPane(component = entity.editor.component)
    }
  }

  private fun shouldAcceptComponent(component: JComponent): Boolean {
    return !RemoteTransferUIManager.isBeControlizationForbiddenInLux(component)
  }

  private fun isInsideScrollPane(component: Component): Boolean {
    // Returns true as soon as a JScrollPane appears on the parent path from the component to its
    // root.
    return TreeTraverse
      .pathToRoot(component) { it.parent }
      .firstOrNull { it is JScrollPane } != null
  }

  /**
   * The checks run in order and the first match wins. Every acceptance skips the subtree, so the
   * children of an accepted component are never offered to binders separately.
   */
  override fun accept(entity: JComponent, rootComponent: LuxComponentAdapter): LuxBackendLocalBinder.AcceptBehavior {
    if (RemoteTransferUIManager.isWellBeControlizable(entity)) {
      return LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
    }

    if (entity is ConsoleViewImpl && shouldAcceptComponent(component = entity)) {
      return LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
    }

    if (entity is EditorComponentImpl && shouldAcceptEditor(entity, rootComponent)) {
      return LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
    }

    if (entity is JBCefBrowser.MyPanel) {
      return LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
    }

    return LuxBackendLocalBinder.AcceptBehavior.DO_NOT_ACCEPT
  }

  /**
   * Returns null and logs an error when the root has no session. Otherwise the track conversion
   * and the painting suppression both end when the lifetime terminates.
   */
  override fun bind(lifetime: Lifetime, entity: JComponent, rootComponent: LuxComponentAdapter): LuxBackendLocalBinder.BindingInfo? {
    val session = rootComponent.session
    if (session == null) {
      logger.error("Corresponding session is null for $rootComponent")
      return null
    }

    val track = entity.toBeModel(
      options = TrackOptions(session, conversionContext = BeConversionContext.LUX),
      lt = lifetime
    )

    suppressPainting(entity, lifetime)

    val hostComponent = getHostComponent(entity)

    return LuxBackendLocalBinder.BindingInfo(LxLocalBeControl(track), hostComponent)
  }

  private fun suppressPainting(entity: JComponent, lifetime: Lifetime) {
    // The LanguageConsoleImpl branch comes before ConsoleViewImpl, so a language console
    // suppresses both its output editor and its input editor. Any other unmatched entity only
    // produces a warning.
    when (entity) {
      is EditorComponentImpl -> suppressEditorPainting(entity.editor, lifetime)

      is LanguageConsoleImpl -> {
        // This cast throws if the console's editor is not an EditorImpl.
        val editor = entity.editor as EditorImpl
        suppressEditorPainting(editor, lifetime)

        val consoleEditor = entity.consoleEditor as EditorImpl
        suppressEditorPainting(consoleEditor, lifetime)
      }

      is ConsoleViewImpl -> {
        val editor = entity.editor as EditorImpl
        suppressEditorPainting(editor, lifetime)
      }

      is JBCefBrowser.MyPanel -> {
        // nothing to do
      }

      else -> logger.warn("Suppressing painting is not configured for the entity $entity")
    }
  }

  private fun suppressEditorPainting(editor: EditorImpl, lifetime: Lifetime) {
    // The first action runs only if the lifetime is still alive. The second runs when the lifetime
    // terminates, which restores normal painting once the binding ends.
    lifetime.bracketIfAlive(
      {
        editor.suppressPainting(true)
      },
      {
        editor.suppressPainting(false)
      }
    )
  }

  /**
   * For an [EditorComponentImpl] the editor's scroll pane is used as the host component.
   */
  private fun getHostComponent(entity: JComponent): JComponent {
    // For any entity other than an editor component, the entity itself is the host.
    return when (entity) {
      is EditorComponentImpl -> entity.editor.scrollPane
      else -> entity
    }
  }

  private fun isWindowOrItsAncestorModal(window: Window): Boolean {
    // This recurses up the owner chain. For example, a plain frame owned by a modal dialog yields
    // true.
    if ((window is Dialog) && window.isModal) {
      return true
    } else {
      // A window with no owner ends the recursion with false.
      val owner = window.owner ?: return false
      return isWindowOrItsAncestorModal(owner)
    }
  }

  companion object {
    private val logger = logger<LuxBackendLocalBeControlBinder>()
  }
}
