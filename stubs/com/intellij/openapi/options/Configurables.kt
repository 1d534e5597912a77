// Stand-in for the IDE platform's settings pages (com.intellij.openapi.options): configurables, their
// groups, the host's registered configurables, and the error a configurable reports on apply.
package com.intellij.openapi.options

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.HtmlChunk
import javax.swing.JComponent

interface UnnamedConfigurable {
  fun createComponent(): JComponent?
  fun isModified(): Boolean
  fun apply()
  fun reset() {}
  fun disposeUIResources() {}
}

interface Configurable : UnnamedConfigurable {
  val displayName: String

  /** A configurable that shows a component above its page. */
  interface TopComponentProvider {
    fun getCenterComponent(controller: TopComponentController): JComponent
  }

  /** What a top component may ask of the settings dialog. */
  interface TopComponentController

  companion object {
    /** The host's application-level configurables. */
    val APPLICATION_CONFIGURABLE: ExtensionPointName<ConfigurableEP> = ExtensionPointName("")

    /** The host's project-level configurables, made for each project. */
    val PROJECT_CONFIGURABLE: ExtensionPointName<ConfigurableEP> = ExtensionPointName("")
  }
}

/** A registered configurable: makes an instance for a project (null at application level). */
class ConfigurableEP(private val factory: (Project?) -> Configurable) {
  fun createConfigurable(project: Project?): Configurable = factory(project)
}

interface ConfigurableGroup

class ConfigurationException(message: String?, val title: String) : Exception(message) {
  val messageHtml: HtmlChunk get() = HtmlChunk.text(message.orEmpty())
}
