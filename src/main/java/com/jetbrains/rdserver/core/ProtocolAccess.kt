/*
 * Exposes the session's protocol property as a call; it throws the same IllegalStateException when
 * none is bound.
 */
package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.framework.IProtocol

fun ClientAppSession.getProtocol(): IProtocol = protocol
