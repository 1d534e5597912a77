// Stand-in for the IDE platform's rd call helpers (com.intellij.openapi.rd.util).
package com.intellij.openapi.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.RdCall
import kotlinx.coroutines.Job
import kotlin.coroutines.coroutineContext

/** Answers the call with [handler] on the caller's coroutine (so under its client id); the lifetime ends with the call. */
fun <Req, Res> RdCall<Req, Res>.setSuspendPreserveClientId(handler: suspend (Lifetime, Req) -> Res) {
  setSuspend { request ->
    val callLifetime = LifetimeDefinition()
    val job = coroutineContext[Job]
    if (job != null && !job.isActive) callLifetime.terminate()
    try {
      handler(callLifetime, request)
    }
    finally {
      callLifetime.terminate()
    }
  }
}
