// Stand-in for the IDE platform's main frame (com.intellij.openapi.wm.impl).
package com.intellij.openapi.wm.impl

import com.intellij.openapi.wm.IdeFrame
import javax.swing.JFrame

class IdeFrameImpl : JFrame(), IdeFrame
