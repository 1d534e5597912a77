// Stand-in for the IDE platform's embedded browser (com.intellij.ui.jcef): the panel it is shown in.
package com.intellij.ui.jcef

import java.awt.BorderLayout
import javax.swing.JPanel

class JBCefBrowser {
  class MyPanel : JPanel(BorderLayout())
}
