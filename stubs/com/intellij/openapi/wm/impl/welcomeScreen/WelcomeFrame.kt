// Stand-in for the IDE platform's welcome frame (com.intellij.openapi.wm.impl.welcomeScreen): the stand-in
// host keeps no list of open project windows, so it is shown each time it is asked for.
package com.intellij.openapi.wm.impl.welcomeScreen

import javax.swing.JFrame

class WelcomeFrame private constructor() : JFrame("Welcome") {
  companion object {
    @JvmStatic
    fun showIfNoProjectOpened() {
      WelcomeFrame().isVisible = true
    }
  }
}
