// Stand-in for the IDE platform's settings dialog parts (com.intellij.openapi.options.ex): the settings
// a configurable finds in its data context, and the card panel that creates a configurable's page.
package com.intellij.openapi.options.ex

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.options.Configurable
import javax.swing.JComponent

abstract class Settings {
  companion object {
    @JvmField
    val KEY: DataKey<Settings> = DataKey.create("SettingsEditor")
  }
}

object ConfigurableCardPanel {
  /** Creates the configurable's component and loads its current values into it. */
  @JvmStatic
  fun createConfigurableComponent(configurable: Configurable): JComponent? =
    configurable.createComponent()?.also { configurable.reset() }
}
