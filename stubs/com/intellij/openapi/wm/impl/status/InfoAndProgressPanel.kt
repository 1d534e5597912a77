// Stand-in for the IDE platform's status-bar progress panel (com.intellij.openapi.wm.impl.status): the client property marking its fake balloons.
package com.intellij.openapi.wm.impl.status

import com.intellij.openapi.util.Key

object InfoAndProgressPanel {
  @JvmField
  val FAKE_BALLOON: Key<Any> = Key.create("fake.balloon")
}
