/*
 * Builds a remote popup-menu model from the cached intentions at the editor caret and serves the
 * client's execute, preview and submenu-expand requests against it. createModel converts each
 * supported intention into a menu item and records its id in two maps, so later requests that
 * carry only an id can be resolved back to the intention and its cached wrapper. Submenus are
 * built only when the client asks to expand an item, from that item's option actions, and their
 * items get fresh ids in the same maps. Execution and preview both hide hints and stop early when
 * the request lifetime has ended or the project or editor is disposed. They also check dumb mode
 * before reading the PSI file.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeInsight.intention.CustomizableIntentionAction
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.IntentionActionDelegate
import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.codeInsight.intention.impl.CachedIntentions
import com.intellij.codeInsight.intention.impl.IntentionActionWithTextCaching
import com.intellij.codeInsight.intention.impl.ShowIntentionActionsHandler
import com.intellij.codeInsight.intention.impl.preview.IntentionPreviewComputable
import com.intellij.codeInspection.actions.RunInspectionIntention
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.rd.util.setSuspendPreserveClientId
import com.intellij.openapi.util.Iconable
import com.intellij.psi.util.PsiUtilBase
import com.jetbrains.ide.model.popups.RdCustomizableIntentionActionProperties
import com.jetbrains.ide.model.popups.RdDefaultPopupWindowContext
import com.jetbrains.ide.model.popups.RdIntentionPreviewInfo
import com.jetbrains.ide.model.popups.RdPopupMenuItemKind
import com.jetbrains.ide.model.popups.RdPopupMenuItemPriority
import com.jetbrains.ide.model.popups.RdPopupMenuModel
import com.jetbrains.ide.model.popups.RdPopupMenuModelItem
import com.jetbrains.ide.model.popups.RdPopupMenuModelItems
import com.jetbrains.ide.model.popups.RdPopupSubmenuModel
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.ui.util.getStringPresentation
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdserver.toRichAttributedText
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import javax.swing.Icon

/**
 * An instance holds the id maps for the menus it builds; shown code only adds entries and never
 * removes them, so every id handed out stays resolvable while the instance lives.
 */
class AltEnterMenu(
  private val session: ClientProjectSession,
  private val editor: Editor
) {
  /**
   * Filled only for top-level items converted from CachedIntentions; child and submenu ids are
   * absent, so for them expansion finds nothing and preview uses fixOffset -1.
   */
  private val itemsById: MutableMap<Int, IntentionActionWithTextCaching> = mutableMapOf()
  /**
   * Filled for every converted item: top-level, child and submenu alike. executeItem and
   * previewItem resolve ids only through this map.
   */
  private val actionsById: MutableMap<Int, IntentionAction> = mutableMapOf()

  /**
   * Handlers are attached before isPrepared is set at the end, so the client only sees a fully
   * wired model. Calling this again adds new ids without clearing the old ones.
   */
  fun createModel(lifetime: Lifetime, cachedIntentions: CachedIntentions): RdPopupMenuModel {
    val model = RdPopupMenuModel(emptyList(),
                                 RdDefaultPopupWindowContext(),
                                 null,
                                 true,
                                 true)
    // Each item's option actions also become nested subItems through doConvertItem, so they are
    // converted here and again on expansion, each time under fresh ids.
    model.items.set(RdPopupMenuModelItems(convertItems(cachedIntentions, session), 0, 0))
    model.executeItem.setSuspendPreserveClientId(this::executeItem)
    model.previewItem.setSuspendPreserveClientId(this::previewItem)
    // The view is bound to lifetime, so expand requests stop being handled once it ends.
    model.expandSubmenu.viewNotNull(lifetime) { _, request ->
      // Builds the submenu from the option actions of the expanded item
      val item = itemsById[request.expandedItem]
      // A child item's id is not in itemsById, so expanding it only logs, followed by the
      // requested id, and leaves request.submenu unset.
      if (item != null) {
        LOG.debug(decryptString(1035321930 + 25010, 1035321930 + 19013, 79320491366498L.toInt()) + request.expandedItem)
        val submenu = RdPopupSubmenuModel(null, true, true)
        submenu.items.set(RdPopupMenuModelItems(convertItems(item.optionActions, session), 0, 0))
        submenu.executeItem.setSuspendPreserveClientId(this::executeItem)
        // Set only after items and the execute handler are in place, matching the order in
        // createModel.
        submenu.isPrepared.set(true)
        request.submenu.set(submenu)
      }
      else {
        LOG.debug(decryptString(1035321930 + 24984, 1035358819, 79320491366498L.toInt()) + request.expandedItem)
      }
    }
    model.isPrepared.set(true)
    return model
  }

  /**
   * Returns true for an unknown id, an ended lifetime, or a disposed project or editor. Returns
   * false when dumb mode forbids the action or no PSI file is found. Otherwise it returns whatever
   * executeWithUiInteractionMarker yields for the invocation.
   */
  private suspend fun executeItem(lifetime: Lifetime, id: Int): Boolean {
    val action = actionsById[id] ?: return true

    // Runs before the lifetime check, so hints are dismissed even when the request is no longer
    // alive.
    HintManager.getInstance().hideAllHints()

    if (lifetime.isNotAlive) return true

    if (!session.project.isDisposed && !editor.isDisposed) {
      if (DumbService.getInstance(session.project).isUsableInCurrentContext(action)) {
        // The file lookup waits for committed documents inside the read action, so the PSI matches
        // the editor text before invocation.
        val file = constrainedReadAction(ReadConstraint.withDocumentsCommitted(session.project)) {
          PsiUtilBase.getPsiFileInEditor(editor, session.project)
        } ?: return false

        val feelLuckyHelper = BackendFeelLuckyUiHelper.getInstance(session.appSession)
        // The token made for this action is handed to the helper, which runs the invocation block
        // under that marker.
        val token = IntentionActionFeelLuckyUiMarker.createToken(action)
        return feelLuckyHelper.executeWithUiInteractionMarker(token) {
          // The invocation runs inside a non-cancellable section that use closes afterwards, so
          // cancellation cannot interrupt the action once it has started.
          Cancellation.withNonCancelableSection().use {
            ShowIntentionActionsHandler.chooseActionAndInvoke(file, editor, action, action.text)
          }
        }
      }
      return false
    }

    return true
  }

  /**
   * Uses the same guards as executeItem, but every early exit yields null, including dumb mode and
   * a missing PSI file.
   */
  private suspend fun previewItem(lifetime: Lifetime, id: Int): RdIntentionPreviewInfo? {
    val action = actionsById[id] ?: return null

    HintManager.getInstance().hideAllHints()

    if (lifetime.isNotAlive) return null

    if (!session.project.isDisposed && !editor.isDisposed) {
      if (DumbService.getInstance(session.project).isUsableInCurrentContext(action)) {
        return constrainedReadAction(ReadConstraint.withDocumentsCommitted(session.project)) {
          val file = PsiUtilBase.getPsiFileInEditor(editor, session.project) ?: return@constrainedReadAction null
          // Only top-level items carry a cached fixOffset; child and submenu items fall back to
          // -1.
          val fixOffset = itemsById[id]?.fixOffset ?: -1
          // Computed inside the read action, so the preview sees committed documents.
          val result = IntentionPreviewComputable(session.project, action, file, editor, fixOffset).call()
          // When toRd() gives null, the result's class name and value are logged at trace level
          // and null is still returned.
          with (result.toRd()) {
            if (this == null && LOG.isTraceEnabled) {
              LOG.trace("${decryptString(-564518490 + 1374, -564518490 + 21472, 36506657496197L.toInt())}${result.javaClass.simpleName}" +
                        "${decryptString(-564518490 + 1377, -564518490 + 11930, 36506657496197L.toInt())}$result")
            }

            this
          }
        }
      }
    }

    return null
  }

  // Converts the supported cached intentions into menu items
  private fun convertItems(
    cachedIntentions: CachedIntentions,
    session: ClientProjectSession
  ): List<RdPopupMenuModelItem> {
    // getAllActions gives one flat list; each action's kind is then found by membership in the
    // separate category lists.
    val allIntentionsWithCaching = cachedIntentions.getAllActions()
    return allIntentionsWithCaching.filter { action -> isSupported(action.action, session) }.map { action ->
      convertItem(
        action,
        cachedIntentions.getIcon(action),
        getKind(cachedIntentions, action),
        session
      )
    }
  }

  /**
   * Categories are tested in a fixed order and the first match wins. An action found in both
   * errorFixes and intentions, for example, becomes ErrorFix, and one found in none becomes Other.
   */
  private fun getKind(cachedIntentions: CachedIntentions, action: IntentionActionWithTextCaching): RdPopupMenuItemKind {
    return if (cachedIntentions.errorFixes.contains(action)) RdPopupMenuItemKind.ErrorFix
    else if (cachedIntentions.inspectionFixes.contains(action)) RdPopupMenuItemKind.InspectionFix
    else if (cachedIntentions.intentions.contains(action)) RdPopupMenuItemKind.Intention
    else if (cachedIntentions.gutters.contains(action)) RdPopupMenuItemKind.Gutter
    else if (cachedIntentions.notifications.contains(action)) RdPopupMenuItemKind.Notification
    else RdPopupMenuItemKind.Other
  }

  private fun getPriority(intention: IntentionAction): RdPopupMenuItemPriority? {
    // Unwrapping lets a delegate report the priority of the action it wraps; actions that are not
    // PriorityAction get a null priority.
    val unwrappedAction = IntentionActionDelegate.unwrap(intention)
    if (unwrappedAction is PriorityAction) {
      return with(unwrappedAction.priority) {
        when (this) {
          PriorityAction.Priority.TOP -> RdPopupMenuItemPriority.TOP
          PriorityAction.Priority.HIGH -> RdPopupMenuItemPriority.HIGH
          PriorityAction.Priority.NORMAL -> RdPopupMenuItemPriority.NORMAL
          PriorityAction.Priority.LOW -> RdPopupMenuItemPriority.LOW
          PriorityAction.Priority.BOTTOM -> RdPopupMenuItemPriority.BOTTOM
        }
      }
    }

    return null
  }
  
  /**
   * Records both the cached wrapper and its action under one new id, then passes the wrapper's
   * option actions on as children.
   */
  private fun convertItem(item: IntentionActionWithTextCaching, icon: Icon?, kind: RdPopupMenuItemKind, session: ClientProjectSession): RdPopupMenuModelItem {
    val itemId = idCounter.incrementAndGet()
    itemsById[itemId] = item

    val intention = item.action
    actionsById[itemId] = intention
    return doConvertItem(intention, itemId, icon, item.optionActions, kind, session)
  }

  private fun tryGetActionId(intention: IntentionAction): String? =
    if (intention is AnAction) {
      ActionManager.getInstance().getId(intention)
    } else {
      null
    }

  /**
   * For sessions that are not the controller, RunInspectionIntention is the only action filtered
   * out. The same filter applies to top-level items, subItems and expanded submenus.
   */
  private fun isSupported(action: IntentionAction, projectSession: ClientProjectSession): Boolean {
    // Only the controller may run inspection intentions
    if (projectSession.isController) return true

    return when (action) {
      is RunInspectionIntention -> false
      else -> true
    }
  }

  private fun convertItems(
    intentions: List<IntentionAction>,
    session: ClientProjectSession
  ): List<RdPopupMenuModelItem> {
    // Children are converted with no children of their own, so nesting stops one level below each
    // top-level item.
    return intentions.filter { action -> isSupported(action, session) }.map { action ->
      convertItem(action, listOf(), session)
    }
  }

  private fun convertItem(
    intention: IntentionAction,
    children: List<IntentionAction>,
    session: ClientProjectSession
  ): RdPopupMenuModelItem {
    // A child's icon comes from Iconable with flags 0; other actions get none.
    val icon = (intention as? Iconable)?.getIcon(0)
    // Stored only in actionsById, so these ids can be executed or previewed but never expanded.
    val itemId = idCounter.incrementAndGet()
    actionsById[itemId] = intention
    return doConvertItem(intention, itemId, icon, children, RdPopupMenuItemKind.Other, session)
  }

  private fun doConvertItem(intention: IntentionAction, itemId: Int, icon: Icon?, children: List<IntentionAction>, kind: RdPopupMenuItemKind, session: ClientProjectSession): RdPopupMenuModelItem {
    // Customization properties are sent only for CustomizableIntentionAction and are null for
    // every other action.
    val customProperties = if (intention is CustomizableIntentionAction)
      RdCustomizableIntentionActionProperties(
        intention.isShowIcon,
        intention.isSelectable,
        intention.isShowSubmenu,
        intention.tooltipText)
    else null

    val maybeIcon = icon?.toModel()
    val text = intention.text.toRichAttributedText()
    val shortcut = IntentionActionWithTextCaching.getShortcutSet(intention)?.let {
      // Only the first shortcut presentation is shown
      getStringPresentation(it)?.firstOrNull()?.toRichAttributedText()
    }
    val actionId = tryGetActionId(intention)
    // Computed from the unfiltered children, while subItems holds only the children isSupported
    // keeps. An item can therefore be expandable with empty subItems when every child is filtered
    // out.
    val isExpandable = children.any()
    val subItems = convertItems(children, session)
    val priority = getPriority(intention)
    return RdPopupMenuModelItem(itemId, maybeIcon, null, text, shortcut, actionId, null, null, false, true, isExpandable, false, subItems, kind, priority, customProperties)
  }

  companion object {
    /**
     * Seven keys applied by character position modulo 7 within each segment in unpackStrings.
     */
    private val SEGMENT_KEYS = intArrayOf(3, 109, 32, 86, 101, 78, 73)

    /**
     * A 256-entry table indexed by the low byte of a stored string's first character, giving the
     * shift used in decryptString.
     */
    private val STRING_KEYS = intArrayOf(
      250, 253, 26, 33, 81, 84, 138, 150, 90, 247,
      57, 243, 74, 97, 99, 220, 48, 179, 2, 11,
      201, 82, 98, 230, 218, 104, 131, 252, 198, 206,
      110, 27, 61, 29, 55, 228, 125, 200, 100, 182,
      248, 209, 159, 187, 4, 93, 255, 245, 28, 235,
      176, 194, 79, 188, 197, 24, 202, 191, 52, 145,
      50, 223, 38, 41, 234, 109, 117, 69, 49, 85,
      204, 183, 233, 161, 137, 22, 146, 251, 126, 142,
      133, 175, 173, 127, 86, 116, 31, 241, 189, 165,
      21, 225, 43, 158, 39, 51, 17, 101, 162, 156,
      167, 105, 242, 95, 178, 237, 12, 20, 68, 155,
      56, 210, 148, 8, 72, 111, 174, 42, 168, 89,
      67, 120, 217, 149, 224, 181, 47, 163, 122, 132,
      143, 169, 88, 171, 129, 30, 6, 9, 152, 172,
      114, 180, 219, 128, 139, 60, 249, 64, 205, 236,
      73, 3, 77, 1, 240, 92, 19, 96, 232, 239,
      135, 63, 16, 147, 140, 35, 87, 231, 170, 144,
      211, 136, 121, 123, 112, 184, 130, 46, 45, 34,
      37, 94, 254, 14, 0, 238, 119, 103, 195, 75,
      166, 25, 153, 59, 164, 222, 15, 36, 71, 83,
      221, 78, 7, 102, 91, 203, 154, 62, 53, 160,
      246, 18, 106, 115, 65, 213, 108, 157, 216, 227,
      214, 32, 193, 185, 113, 199, 44, 58, 40, 226,
      76, 192, 13, 151, 196, 66, 141, 23, 80, 134,
      107, 229, 70, 215, 212, 244, 118, 54, 177, 10,
      190, 186, 208, 5, 124, 207)

    /**
     * Both arrays have 19 slots; decryptString reads a slot from encryptedStrings and caches its
     * decoded text at the same index of decryptedStrings.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    // Log messages are stored encoded and decoded on first use
    init {
      val strings = arrayOfNulls<String>(19)
      var count = 0
      // unpackStrings returns the next free index, so the second call continues filling where the
      // first stopped.
      count = unpackStrings("", 7, 69, strings, count)
      unpackStrings("", 31, 74, strings, count)
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(19)
    }

    /**
     * The first segment's length is firstLength, and after each segment one character gives the
     * next segment's length. Each character is XORed with key xor SEGMENT_KEYS[i % 7], where i
     * restarts at 0 in every segment. An empty blob stores nothing and returns start unchanged.
     */
    private fun unpackStrings(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var index = start
      if (blob.isEmpty()) return index
      var length = firstLength
      var position = 0
      while (true) {
        val chars = blob.substring(position, position + length).toCharArray()
        for (i in chars.indices) {
          chars[i] = (chars[i].code xor (key xor SEGMENT_KEYS[i % 7])).toChar()
        }
        target[index++] = String(chars).intern()
        position += length
        // Ends once position reaches the blob's end, returning the index after the last stored
        // string.
        if (position >= blob.length) return index
        length = blob[position].code
        position++
      }
    }

    /**
     * The slot is id xor key xor 0x3b90 reduced to 16 bits and must land in 0..18. A cached result
     * is returned at once, and a slot with no stored string yields an empty string without
     * caching.
     */
    private fun decryptString(id: Int, seed: Int, key: Int): String {
      val slot = (id xor key xor 0x3b90) and 0xffff
      decryptedStrings[slot]?.let { return it }
      val chars = (encryptedStrings[slot] ?: return "").toCharArray()
      val shift = STRING_KEYS[chars[0].code and 0xff]
      val mixed = seed xor key
      // The shift is subtracted from the low byte of seed xor key for even positions and from its
      // second byte for odd positions, wrapping negatives back into 0..255.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      // Even and odd positions use separate running keys. After each character is decoded, its key
      // is rotated right by 3 within 8 bits and XORed with the decoded character. For example, a
      // key of 0x10 rotates to 0x02, and after decoding 'A' (0x41) it becomes 0x43.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Interned and cached, so later calls for the same slot skip decoding.
      val result = String(chars).intern()
      decryptedStrings[slot] = result
      return result
    }
  }
}
