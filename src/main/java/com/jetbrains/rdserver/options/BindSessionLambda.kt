package com.jetbrains.rdserver.options

import kotlinx.coroutines.CoroutineScope

// Coroutine body started by BackendRemoteSettingsHost.bind: creates a new settings session
// and stores it in the model under the host's session key.
internal class BindSessionLambda(
    val host: BackendRemoteSettingsHost
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        host.getModel().remoteSettingsSessions[host.key] = host.createNewSession()
    }
}
