// Stand-in for the IDE platform's font layout service (com.intellij.openapi.editor.impl.view): a replaceable instance.
package com.intellij.openapi.editor.impl.view

abstract class FontLayoutService {
  private class Default : FontLayoutService()

  companion object {
    private var instance: FontLayoutService = Default()

    @JvmStatic
    fun getInstance(): FontLayoutService = instance

    @JvmStatic
    fun setInstance(service: FontLayoutService) {
      instance = service
    }
  }
}
