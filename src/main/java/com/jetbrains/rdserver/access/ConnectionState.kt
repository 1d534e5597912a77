package com.jetbrains.rdserver.access

/** The host's answer to a connection request. */
enum class ConnectionState {
  REJECTED,
  USER_LIMIT_EXCEEDED,
  CONFIRMED,
  PASSWORD_REQUIRED,
}
