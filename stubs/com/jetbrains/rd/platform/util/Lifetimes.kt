// Stand-in for the rd platform's message-bus helper (com.jetbrains.rd.platform.util).
package com.jetbrains.rd.platform.util

import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.Topic
import com.jetbrains.rd.util.lifetime.Lifetime

/** Subscribes [handler] to [topic] for the [lifetime]. */
fun <L : Any> MessageBus.subscribe(lifetime: Lifetime, topic: Topic<L>, handler: L) =
  connect(lifetime.createNestedDisposable()).subscribe(topic, handler)
