package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.util.Key
import com.jetbrains.rd.framework.IProtocol

private val PROTOCOL_KEY = Key.create<IProtocol>("ClientAppSession.protocol")

/** The protocol the session's client is connected through; bound by the session opener. */
var ClientAppSession.protocol: IProtocol
  get() = getUserData(PROTOCOL_KEY) ?: throw IllegalStateException("No protocol is bound to $this")
  set(value) = putUserData(PROTOCOL_KEY, value)
