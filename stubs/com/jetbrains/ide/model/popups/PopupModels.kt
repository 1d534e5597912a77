// Stand-in for the protocol's popup menu models (com.jetbrains.ide.model.popups): a menu the host
// fills and the client shows; the client executes, previews and expands items through its calls.
package com.jetbrains.ide.model.popups

import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.RdRichText
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.RdCall

enum class RdPopupMenuItemKind { ErrorFix, InspectionFix, Intention, Gutter, Notification, Other }

enum class RdPopupMenuItemPriority { TOP, HIGH, NORMAL, LOW, BOTTOM }

data class RdCustomizableIntentionActionProperties(val isShowIcon: Boolean, val isSelectable: Boolean, val isShowSubmenu: Boolean,
                                                   val tooltipText: String?)

data class RdPopupMenuModelItem(
  val id: Int, val icon: IconModel?, val selectedIcon: IconModel?, val text: RdRichText, val shortcut: RdRichText?,
  val actionId: String?, val description: String?, val tooltip: String?, val isSeparator: Boolean, val isEnabled: Boolean,
  val isExpandable: Boolean, val isChecked: Boolean, val subItems: List<RdPopupMenuModelItem>, val kind: RdPopupMenuItemKind,
  val priority: RdPopupMenuItemPriority?, val customProperties: RdCustomizableIntentionActionProperties?,
)

data class RdPopupMenuModelItems(val items: List<RdPopupMenuModelItem>, val selectedIndex: Int, val firstVisibleIndex: Int)

class RdDefaultPopupWindowContext

sealed class RdIntentionPreviewInfo {
  data class Html(val content: String) : RdIntentionPreviewInfo()
  data class Diff(val fileName: String?, val originalText: String, val modifiedText: String) : RdIntentionPreviewInfo()
}

open class RdPopupSubmenuModel(val title: RdRichText?, val isSpeedSearchEnabled: Boolean, val closeOnExecute: Boolean) {
  val items = OptProperty<RdPopupMenuModelItems>()
  val isPrepared = Property(false)
  val executeItem = RdCall<Int, Boolean>()
}

/** The client asks for the submenu of [expandedItem]; the host answers in [submenu]. */
class RdPopupMenuExpandRequest(val expandedItem: Int) {
  val submenu = OptProperty<RdPopupSubmenuModel>()
}

class RdPopupMenuModel(val staticItems: List<RdPopupMenuModelItem>, val windowContext: RdDefaultPopupWindowContext, title: RdRichText?,
                       isSpeedSearchEnabled: Boolean, closeOnExecute: Boolean) :
  RdPopupSubmenuModel(title, isSpeedSearchEnabled, closeOnExecute) {
  val previewItem = RdCall<Int, RdIntentionPreviewInfo?>()
  val expandSubmenu = OptProperty<RdPopupMenuExpandRequest>()
}
