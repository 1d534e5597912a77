// Stand-in for the IDE platform's notifications manager (com.intellij.notification.impl): the client property marking notification balloons.
package com.intellij.notification.impl

import com.intellij.openapi.util.Key

object NotificationsManagerImpl {
  @JvmField
  val NOTIFICATION_BALLOON_FLAG: Key<Any> = Key.create("notification.balloon")
}
