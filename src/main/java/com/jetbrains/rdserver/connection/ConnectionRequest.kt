package com.jetbrains.rdserver.connection

/** An incoming connection: its id and the name the remote user gives. */
data class ConnectionRequest(val connectionId: String, val remoteName: String)
