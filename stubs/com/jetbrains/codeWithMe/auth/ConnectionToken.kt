// Stand-in for the connection token a client presents (com.jetbrains.codeWithMe.auth); opaque here.
package com.jetbrains.codeWithMe.auth

class ConnectionToken
