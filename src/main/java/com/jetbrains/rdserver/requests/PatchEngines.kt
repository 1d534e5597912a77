package com.jetbrains.rdserver.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.requests.RdPatchEngine

/** The session's patch engine, one per session. */
fun ClientAppSession.getEngine(): RdPatchEngine = service()
