// Stand-in for the protocol's popup UI models (com.jetbrains.rd.ide.model): balloons a client shows,
// where it places them, rich text and icons.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

data class RdRichTextPart(val text: String, val foreground: Int? = null)
data class RdRichText(val parts: List<RdRichTextPart>)

data class IconModel(val description: String, val width: Int, val height: Int)

enum class BePopupPosition { Above, Below, Left, Right }

data class BeEditorAnchor(val line: Int, val column: Int, val leansForward: Boolean)

open class BePopupPositionContext
data class BePopupPositionPointContext(val x: Int, val y: Int, val position: BePopupPosition?) : BePopupPositionContext()
open class BePopupPositionEditorContext(val textControlId: TextControlId, val position: BePopupPosition?) : BePopupPositionContext()
class BePopupPositionEditorAnchorContext(val anchor: BeEditorAnchor, textControlId: TextControlId, position: BePopupPosition?) :
  BePopupPositionEditorContext(textControlId, position)
class BePopupPositionEditorGutterContext(val line: Int, textControlId: TextControlId, position: BePopupPosition?) :
  BePopupPositionEditorContext(textControlId, position)

data class BeBalloonSettings(val title: String?)

/** A balloon; the client ends it with [hideWithResult], the host asks it to lay out again with [updateLayout]. */
class BeBalloon(val control: BeControl, val settings: BeBalloonSettings) {
  val context = OptProperty<BePopupPositionContext>()
  val hideWithResult = Signal<Boolean>()
  val updateLayout = Signal<Unit>()
}

class PopupUiModel {
  val beBalloons: IMutableViewableMap<Int, BeBalloon> = ViewableMap()
}

val IProtocol.popupUiModel: PopupUiModel get() = getOrCreateExtension(PopupUiModel::class) { PopupUiModel() }
