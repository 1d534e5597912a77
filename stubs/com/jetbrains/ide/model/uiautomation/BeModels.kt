// Stand-in for the protocol's Be UI models (com.jetbrains.ide.model.uiautomation): the controls a
// client draws, each a bag of reactive properties both sides read and write. Identity equality.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.ide.model.RdRichText
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

enum class ControlVisibility { Visible, Hidden }

data class BeMargin(val left: Int, val top: Int, val right: Int, val bottom: Int)
data class BeSize(val width: Int, val height: Int)

open class BeBorder
class BeEmptyBorder : BeBorder()
data class BeTitledBorder(val title: String?, val indent: Int, val margin: BeMargin) : BeBorder()

/** A shortcut the client handles on the control: [action] fires when it is pressed. */
class BeCustomShortcut(val shortcut: List<String>) {
  val action = Signal<Unit>()
}

open class BeControl {
  val visible = Property(ControlVisibility.Visible)
  val enabled = Property(true)
  val focusable = Property(true)
  val tooltip = Property<String?>(null)
  val controlId = Property("")
  val dataId = OptProperty<Any>()
  val border = Property<BeBorder?>(null)
  val margin = Property<BeMargin?>(null)
  val preferredSize = Property<BeSize?>(null)
  val minSize = Property<BeSize?>(null)
  val maxSize = Property<BeSize?>(null)
  val customShortcuts: MutableList<BeCustomShortcut> = java.util.concurrent.CopyOnWriteArrayList()
  /** Fired by the client on a double click. */
  val doubleClick = Signal<Unit>()
}

open class BeAbstractText : BeControl() {
  val shortcutIndex = Property(-1)
}

class BeLabel(val isHtml: Boolean) : BeAbstractText() {
  val text = Property("")
}

class BeRichText : BeAbstractText() {
  val text = Property(RdRichText(emptyList()))
}

enum class ValidationStates { validationPassed, validationWarning, validationError }
data class ValidationResult(val state: ValidationStates)
enum class ValidationStyle { Border, InnerBorder }

open class BeControlWithValidationOnProperty : BeControl() {
  val validationResult = Property(ValidationResult(ValidationStates.validationPassed))
  val validationStyle = Property<ValidationStyle?>(null)
}

class BeTextBox : BeControlWithValidationOnProperty() {
  val text = Property("")
}

class BeComboBox : BeControlWithValidationOnProperty() {
  val items = Property<List<BeControl>>(emptyList())
  val selectedIndex = Property(-1)
}

class BeEditorComboBox(val editor: BeControl) : BeControlWithValidationOnProperty() {
  val values: MutableList<BeControl> = ArrayList()
  val selectedIndex = Property(-1)
}

/** Controls laid out one per row. */
class BeGrid(val items: List<BeControl>) : BeControl()

class BeBehaviorControl(val content: BeControl) : BeControl()

enum class BeScrollSettings { AUTOSCROLL_TO_SELECTION }

class BeTreeGridConfiguration {
  val autoScroll = Property<BeScrollSettings?>(null)
}

class BeTreeGridLine(val content: BeControl?) : BeControl() {
  val children: MutableList<BeTreeGridLine> = ArrayList()
  val isSelected = Property(false)
}

class BeTreeGrid(val fakeRoot: BeTreeGridLine = BeTreeGridLine(null)) : BeControl() {
  val configuration = BeTreeGridConfiguration()
}
