package com.jetbrains.rdserver.lux.services

import com.intellij.openapi.editor.impl.view.FontLayoutService

/** The font layout of the lux host, in place of [delegate]. */
class LuxFontLayoutService(delegate: FontLayoutService) : FontLayoutService()
