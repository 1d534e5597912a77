// Stand-in for the IDE platform's look-and-feel and UI-settings listeners (com.intellij.ide.ui).
package com.intellij.ide.ui

import com.intellij.util.messages.Topic

fun interface LafManagerListener {
  fun lookAndFeelChanged()

  companion object {
    @JvmField
    val TOPIC = Topic(LafManagerListener::class.java)
  }
}

fun interface UISettingsListener {
  fun uiSettingsChanged()

  companion object {
    @JvmField
    val TOPIC = Topic(UISettingsListener::class.java)
  }
}
