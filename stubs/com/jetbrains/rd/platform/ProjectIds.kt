// Stand-in for the rd platform's project ids (com.jetbrains.rd.platform): the id a project is known by on the protocol.
package com.jetbrains.rd.platform

import com.intellij.openapi.project.Project

val Project.rdProjectId: String get() = name
