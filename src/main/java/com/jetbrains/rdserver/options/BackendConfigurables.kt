/*
 * Builds the host's configurables from extension points and keys each one by class name, adding a
 * numeric suffix when a class repeats. Callers get the list of ids with display names and can look
 * a configurable up by id. The group, settings, spotlight and controller objects made here
 * override nothing of their types.
 */
package com.jetbrains.rdserver.options

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.options.UnnamedConfigurable
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.ConfigurableInfo
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.codeWithMe.model.TopComponentControllerModel
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import javax.swing.JComponent

/** The host's configurables for [project] (application-level ones only when null), one instance per id. */
internal class BackendConfigurablesStorage(project: Project?) {
  /**
   * Built once, when the storage is constructed, and every configurable is created eagerly at that
   * point.
   */
  private val configurables: Map<String, Configurable> = run {
    // Application configurables come first, then project ones; the `LinkedHashMap` keeps that
    // order in the ids and the infos.
    val eps = Configurable.APPLICATION_CONFIGURABLE.extensionList +
              (if (project != null) Configurable.PROJECT_CONFIGURABLE.extensionList else emptyList())
    val result = LinkedHashMap<String, Configurable>()
    for (ep in eps) {
      // The project is passed as given, so application configurables are created with null when
      // there is no project.
      val configurable = ep.createConfigurable(project)
      val name = configurable.javaClass.name
      var id = name
      var n = 1
      // A repeated class name takes the first free suffix: three instances of `a.B` get `a.B`,
      // `a.B#1` and `a.B#2`. The ids therefore depend on extension order.
      while (id in result) id = name + "#" + n++
      result[id] = configurable
    }
    result
  }

  /**
   * Computed once, in the map's order.
   */
  val configurablesInfos: List<ConfigurableInfo> = configurables.map { (id, c) -> ConfigurableInfo(id, c.displayName) }

  /**
   * Returns null for an unknown id.
   */
  fun getConfigurable(id: String): Configurable? = configurables[id]
}

/**
 * An anonymous group that overrides nothing, so it only has the interface's defaults.
 */
@Suppress("UNUSED_PARAMETER")
internal fun createGroup(storage: BackendConfigurablesStorage): ConfigurableGroup = object : ConfigurableGroup {}

/**
 * An anonymous `Settings` that overrides nothing of its base class.
 */
@Suppress("UNUSED_PARAMETER")
internal fun createMySettings(
  session: RemoteSettingsSession,
  host: BackendRemoteSettingsHost,
  probablyChangedConfigurables: MutableSet<UnnamedConfigurable>,
  groups: List<ConfigurableGroup>,
): Settings = object : Settings() {}

/** Search-hit highlighting on the shown pages; no file gives it the search text, so nothing is painted. */
@Suppress("UNUSED_PARAMETER")
internal class BackendSpotlightsManager(
  project: Project?,
  groups: List<ConfigurableGroup>,
  session: RemoteSettingsSession,
  lifetime: Lifetime,
  scope: CoroutineScope,
) {
  /**
   * Installs nothing, whatever its arguments.
   */
  fun installSpotlightPainter(component: JComponent, configurable: Configurable, lifetime: Lifetime) {}
}

/**
 * An anonymous controller that overrides nothing of the interface.
 */
@Suppress("UNUSED_PARAMETER")
internal fun createComponentController(
  model: TopComponentControllerModel,
  lifetime: Lifetime,
  host: BackendRemoteSettingsHost,
): Configurable.TopComponentController = object : Configurable.TopComponentController {}

/**
 * Null when the configurable does not implement `TopComponentProvider`.
 */
internal fun Configurable.asTopComponentProvider(): Configurable.TopComponentProvider? = this as? Configurable.TopComponentProvider
