// Stand-in for the remote-settings protocol models (com.jetbrains.codeWithMe.model): the settings
// session a client opens over its protocol, its configurables' pages, and the reflective clock lookup.
package com.jetbrains.codeWithMe.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap
import java.lang.reflect.Method

/**
 * A plain object in this stub, bound to nothing; the generated rd model is bound to the protocol
 * and kept in step with the other side.
 */
class RemoteSettingsModel {
  val remoteSettingsSessions: IMutableViewableMap<RemoteSettingsSessionKey, RemoteSettingsSession> = ViewableMap()
}

val IProtocol.remoteSettingsModel: RemoteSettingsModel
  get() = getOrCreateExtension(RemoteSettingsModel::class) { RemoteSettingsModel() }

data class RemoteSettingsSessionKey(val projectId: String?)

data class ConfigurableInfo(val id: String, val displayName: String)

class RemoteSettingsSession(val configurableInfos: List<ConfigurableInfo>) {
  val canBeDisposed = Property(false)
  val plannedToDispose = Property(false)
  val apply = Signal<Unit>()
  val cancel = Signal<Unit>()
  val configurablesModels: IMutableViewableMap<String, ConfigurableModel> = ViewableMap()
}

class ConfigurableModel {
  val apply = Signal<Unit>()
  val reset = Signal<Unit>()
  val checkIsModified = Signal<Unit>()
  val isModified = Property(false)
  val contentComponent = OptProperty<ConfigurableComponent>()
  val topComponentModel = OptProperty<TopComponentModel>()
}

sealed class ConfigurableComponentContent
class BeControlConfigurableComponentContent(val control: BeControl) : ConfigurableComponentContent()
class EmptyConfigurableComponentContent : ConfigurableComponentContent()

class ConfigurableComponent {
  val content = OptProperty<ConfigurableComponentContent>()
}

class TopComponentControllerModel

class TopComponentModel {
  val topComponentControllerModel = OptProperty<TopComponentControllerModel>()
  val topComponent = OptProperty<BeControl>()
}

/** Methods its callers invoke reflectively; the ids are not decoded: every caller asks for the clock. */
object ReflectiveCalls {
  @Suppress("UNUSED_PARAMETER")
  fun method(id: Long, seed: Long): Method = System::class.java.getMethod("currentTimeMillis")

  fun arguments(): Array<Any?> = emptyArray()
}
