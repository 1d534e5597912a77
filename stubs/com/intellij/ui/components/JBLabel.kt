// Stand-in for the IDE platform's label (com.intellij.ui.components).
package com.intellij.ui.components

import javax.swing.JLabel

open class JBLabel(text: String = "") : JLabel(text)
