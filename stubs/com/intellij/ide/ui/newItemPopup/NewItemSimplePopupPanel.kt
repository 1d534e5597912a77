// Stand-in for the IDE platform's new-item popup panel (com.intellij.ide.ui.newItemPopup): a panel
// holding a name field and, maybe, a list of templates; [applyAction] applies the choice.
package com.intellij.ide.ui.newItemPopup

import com.intellij.util.Consumer
import java.awt.event.InputEvent
import javax.swing.JPanel

open class NewItemSimplePopupPanel : JPanel() {
  var applyAction: Consumer<InputEvent?> = Consumer { }
}
