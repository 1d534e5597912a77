package com.jetbrains.rdserver.portForwarding.utils

import kotlinx.coroutines.CoroutineScope

// Coroutine body that returns the output of the given lsof command.
class OutputInOneMinute(private val command: String) {
    suspend operator fun invoke(scope: CoroutineScope): String? {
        return LsofInfoUtil.getOutputInOneMinute(command)
    }
}
