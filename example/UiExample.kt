/*
 * Converts Swing components into Be control models and plays a client against them, printing the
 * trees with describe and checking that edits travel both ways. All sections run under one
 * LifetimeDefinition nested in the host lifetime and terminated at the end, so the models made
 * with it share one end. pressShortcut stands for client key presses by firing custom shortcut
 * actions whose key text matches. The Alt+Enter part builds a cached set from two sample
 * intentions and an inspection fix, turns it into a popup menu model for a guest and then the
 * controller, and has the guest preview, execute and expand an item.
 */
package example

import com.intellij.codeInsight.intention.CustomizableIntentionAction
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.codeInsight.intention.impl.CachedIntentions
import com.intellij.codeInsight.intention.impl.IntentionActionWithTextCaching
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInspection.actions.RunInspectionIntention
import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.ShortcutProvider
import com.intellij.openapi.actionSystem.ShortcutSet
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.jetbrains.ide.model.popups.RdPopupMenuExpandRequest
import com.jetbrains.ide.model.popups.RdPopupMenuItemKind
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.intentions.AltEnterMenu
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.nio.file.Files
import javax.swing.KeyStroke
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.border.IdeaTitledBorder
import com.intellij.util.Consumer
import com.intellij.util.ui.JBInsets
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeControlWithValidationOnProperty
import com.jetbrains.ide.model.uiautomation.BeEditorComboBox
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.rd.ide.model.popupUiModel
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.ui.util.getStringPresentation
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil
import com.jetbrains.rdserver.ui.popup.RdBalloon
import com.jetbrains.rdserver.ui.popup.settings.RdBalloonSettings
import java.awt.Dimension
import java.awt.Insets
import java.awt.Point
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextField

/** A short text of a Be control tree, as a client would draw it. */
fun describe(control: BeControl?): String = when (control) {
  // Recurses into children: combo items, editor combo values, grid items and tree rows are each
  // described in turn, and rows whose isSelected is true get a '*' prefix; any control type not
  // matched prints its class simple name.
  null -> "-"
  is BeLabel -> "BeLabel('${control.text.value}')"
  is BeTextBox -> "BeTextBox('${control.text.value}', ${control.validationStyle.value})"
  is BeComboBox -> "BeComboBox(${control.items.value.joinToString(", ", "[", "]") { describe(it) }}, selected=${control.selectedIndex.value}, " +
                   "${control.validationResult.value.state}, enabled=${control.enabled.value})"
  is BeEditorComboBox -> "BeEditorComboBox(${describe(control.editor)}, ${control.values.joinToString(", ", "[", "]") { describe(it) }}, " +
                         "${control.validationStyle.value})"
  is BeGrid -> "BeGrid${control.items.joinToString(", ", "[", "]") { describe(it) }}"
  is BeTreeGrid -> "BeTreeGrid${control.fakeRoot.children.joinToString(", ", "[", "]") { (if (it.isSelected.value) "*" else "") + describe(it.content) }}"
  is BeBehaviorControl -> "BeBehaviorControl(${describe(control.content)})"
  else -> control.javaClass.simpleName
}

/** The client presses the shortcut [shortcut] on [control]. */
fun pressShortcut(control: BeControl, shortcut: ShortcutSet) {
  // Shortcuts match by string presentation, so only custom shortcuts with the same text fire; if
  // none match nothing happens, and if several match they all fire.
  val keys = getStringPresentation(shortcut)
  control.customShortcuts.filter { it.shortcut == keys }.forEach { it.action.fire(Unit) }
}

fun runUiExample(host: ExampleHost) {
  // A child of host.lifetime, terminated at the end of this function.
  val lifetime = LifetimeDefinition(host.lifetime)

  section("Swing to Be models (toBeModel)")
  val field = JTextField("draft")
  val panel = JPanel().apply { add(JLabel("Name:")); add(field) }
  println("input: JPanel[JLabel 'Name:', JTextField 'draft']")
  // Tracking options bound to the host session; the two-way edits below rely on the model staying
  // linked to field.
  val model = panel.toBeModel(TrackOptions(host.session), lifetime)
  println("result: ${describe(model)}")
  // first() throws NoSuchElementException if the conversion produced no text box.
  val textBox = model.descendantsOfType(BeTextBox::class.java).first()
  textBox.text.set("report.txt")
  println("client types 'report.txt' -> Swing field: '${field.text}'")
  field.text = "notes.txt"
  println("Swing sets 'notes.txt' -> client text box: '${textBox.text.value}'")

  section("Combo box (JComboBoxConverter)")
  val combo = JComboBox(arrayOf("a", "b", "c")).apply { selectedIndex = 1 }
  println("input: JComboBox[a, b, c] at 1")
  val hooks = ArrayList<String>()
  // The hooks record each model change in order, so the printout shows whether the client's pick
  // was wrapped by before and after calls.
  val comboOptions = TrackOptions(host.session, beforeModelChange = { hooks.add("before") }, afterModelChange = { hooks.add("after") })
  // The cast throws ClassCastException if the converter returns another control type; the editable
  // combo below is likewise cast to BeEditorComboBox.
  val beCombo = combo.toBeModel(comboOptions, lifetime) as BeComboBox
  println("result: ${describe(beCombo)}")
  beCombo.selectedIndex.set(2)
  println("client picks 2 -> Swing index ${combo.selectedIndex}, hooks $hooks")
  combo.addItem("d")
  println("Swing adds 'd' -> ${describe(beCombo)}")
  val editable = JComboBox(arrayOf("x", "y")).apply { isEditable = true }
  val beEditable = editable.toBeModel(TrackOptions(host.session), lifetime) as BeEditorComboBox
  println("editable JComboBox[x, y] -> ${describe(beEditable)}")
  beEditable.selectedIndex.set(1)
  println("client picks 1 -> Swing index ${editable.selectedIndex}")

  section("New-item popup (NewItemSimplePopupPanelConverter)")
  val templates = JList(arrayOf("Class", "Interface", "Enum")).apply { selectedIndex = 0 }
  val applied = ArrayList<String>()
  val popup = NewItemSimplePopupPanel().apply {
    add(JTextField("Foo"))
    add(JScrollPane(templates))
    // Records the JList selection at the moment of applying, so applied shows which template each
    // apply picked.
    applyAction = Consumer { applied.add("${templates.selectedValue}") }
  }
  println("input: popup[JTextField 'Foo', JScrollPane(JList[Class, Interface, Enum] at 0)]")
  // Converted in the POPUP context; the grid's items[0] is then used as the text input and
  // items[1] as the template list.
  val bePopup = popup.toBeModel(TrackOptions(host.session, conversionContext = BeConversionContext.POPUP), lifetime) as BeGrid
  val input = bePopup.items[0]
  println("result: ${describe(bePopup)}")
  // Shortcuts are pressed on the text input, not on the list; the printout shows whether they move
  // the JList selection, for example from index 0 to 1 for Down.
  pressShortcut(input, CommonShortcuts.getMoveDown())
  println("client presses Down -> JList index ${templates.selectedIndex}, ${describe(bePopup.items[1])}")
  pressShortcut(input, CommonShortcuts.getMoveUp())
  // Up twice from index 1 reaches 0 and then tries to go past the top.
  pressShortcut(input, CommonShortcuts.getMoveUp())
  println("client presses Up twice -> JList index ${templates.selectedIndex}")
  bePopup.items[1].doubleClick.fire(Unit)
  // applied lists any apply caused by the double-click and then by Enter, in that order.
  pressShortcut(input, CommonShortcuts.ENTER)
  println("client double-clicks, then presses Enter -> applied $applied")
  // A single template, to compare the converted shape with the three-template popup.
  val single = NewItemSimplePopupPanel().apply { add(JTextField("Bar")); add(JScrollPane(JList(arrayOf("Class")))) }
  println("one template -> ${describe(single.toBeModel(TrackOptions(host.session), lifetime))}")

  section("ComponentConverterUtil helpers")
  with(ComponentConverterUtil) {
    // Hidden, disabled and given a tooltip, so each default property is mapped from a non-default
    // value.
    val hidden = JButton("Hidden").apply { isVisible = false; isEnabled = false; toolTipText = "tip" }
    val control = BeControl().apply { initDefaultProperties(hidden) }
    println("invisible disabled JButton 'tip' -> ${control.visible.value}, enabled=${control.enabled.value}, tooltip=${control.tooltip.value}")
    // JBInsets takes top, left, bottom, right, as java.awt.Insets does.
    println("margin of JBInsets(1, 2, 3, 4) -> ${BeControl().withMargin(JBInsets(1, 2, 3, 4)).margin.value}")
    val titled = JPanel().apply { border = IdeaTitledBorder("General", 10, Insets(4, 0, 2, 0)) }
    println("titled border 'General' -> ${BeControl().withBorder(titled, BeConversionContext.DEFAULT).border.value}")
    val sized = JPanel().apply { preferredSize = Dimension(200, 100) }
    // The same preferred size is converted in two contexts so the results can be compared.
    println("preferred 200x100 in POPUP -> ${BeControl().withSizeConstraints(sized, BeConversionContext.POPUP).preferredSize.value}, " +
            "in DEFAULT -> ${BeControl().withSizeConstraints(sized, BeConversionContext.DEFAULT).preferredSize.value}")
    // '&Open' carries a mnemonic marker; the label's text and shortcutIndex show how setTextFrom
    // treats it.
    val label = BeLabel(false).apply { setTextFrom("&Open", null, 0) }
    println("text '&Open' with mnemonic 0 -> '${label.text.value}', shortcutIndex ${label.shortcutIndex.value} (hidden prefix)")
    // sized is never added to a window, so it has no window ancestor.
    println("modal context of a panel without window -> ${isComponentInModalWindowLikeContext(sized)}")
    val button = JButton("Go").apply { setBounds(0, 0, 40, 20) }
    button.addMouseListener(object : java.awt.event.MouseAdapter() {
      override fun mouseClicked(e: java.awt.event.MouseEvent) = println("synthetic click at (${e.x}, ${e.y}), count ${e.clickCount}, time ${e.`when`}")
    })
    // If the synthetic click throws, runCatching prints the exception type and the example goes
    // on; otherwise the listener above prints the event's position, count and time.
    runCatching { button.sendSyntheticClick(1, button.bounds) }.onFailure { println("synthetic click: ${it.javaClass.simpleName}") }
  }

  section("Alt+Enter menu (AltEnterMenu)")
  runAltEnterExample(host, lifetime)

  section("Balloon (RdBalloon)")
  // Added to a fresh parent so the target has one; its bounds place it at (10, 20), and the
  // balloon point (5, 5) is relative to it.
  val target = JPanel().apply { setBounds(10, 20, 100, 50); JPanel().add(this) }
  val balloon = RdBalloon(host.session, RdBalloonSettings(JLabel("Saved")))
  balloon.addListener(object : JBPopupListener {
    override fun beforeShown(event: LightweightWindowEvent) = println("listener: before shown")
    override fun onClosed(event: LightweightWindowEvent) = println("listener: closed, ok=${event.isOk}")
  })
  println("input: balloon 'Saved' shown at (5, 5) of a panel at (10, 20), above")
  balloon.show(RelativePoint(target, Point(5, 5)), Balloon.Position.above)
  // Balloon models appear in the host protocol's popup model, keyed by id.
  val balloons = host.protocol.popupUiModel.beBalloons
  balloons.forEach { (id, be) -> println("client sees balloon $id: ${describe(be.control)}, context ${be.context.value}") }
  // Only the first balloon is hidden; true is the OK result that the listener prints as ok.
  balloons.values.first().hideWithResult.fire(true)
  println("client hides it with OK -> balloons ${balloons.keys}, disposed ${balloon.isDisposed()}")

  lifetime.terminate()
}

/** An intention that puts a header line at the top of the file, with a shortcut and a shorter option. */
class InsertHeaderIntention(private val header: String = "// header") : IntentionAction, ShortcutProvider, CustomizableIntentionAction {
  /**
   * The text embeds the header, so the shorter option reads Insert '//'.
   */
  override val text: String get() = "Insert '$header'"
  /**
   * Alt+H.
   */
  override val shortcut: ShortcutSet = CustomShortcutSet(KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.ALT_DOWN_MASK)))
  override val isShowIcon = false
  override val isSelectable = true
  override val isShowSubmenu = true
  override val tooltipText = "Adds a header"
  /**
   * Needs an editor and a document not yet starting with header; since '// header' starts with
   * '//', a document given the default header also hides the '//' option.
   */
  override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?) = editor != null && !editor.document.text.startsWith(header)
  /**
   * !! relies on isAvailable having required an editor; invoked without one it throws
   * NullPointerException.
   */
  override fun invoke(project: Project, editor: Editor?, file: PsiFile?) = editor!!.document.setText("$header\n" + editor.document.text)
  override fun generatePreview(project: Project, editor: Editor, file: PsiFile) = IntentionPreviewInfo.Html("<pre>$header</pre>")
}

/** A fix that removes blank lines, offered with high priority. */
class RemoveBlankLinesFix : IntentionAction, PriorityAction {
  override val text: String get() = "Remove blank lines"
  override val priority = PriorityAction.Priority.HIGH
  /**
   * Offered whenever there is an editor, even if the document has no blank line.
   */
  override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?) = editor != null
  override fun invoke(project: Project, editor: Editor?, file: PsiFile?) =
    editor!!.document.setText(editor.document.text.lines().filter { it.isNotBlank() }.joinToString("\n"))
  override fun generatePreview(project: Project, editor: Editor, file: PsiFile): IntentionPreviewInfo =
    IntentionPreviewInfo.CustomDiff(file.name, editor.document.text, editor.document.text.lines().filter { it.isNotBlank() }.joinToString("\n"))
}

/** An editor of a file on disk, known to the project's PSI. */
fun openEditor(project: Project, text: String): Editor {
  // Writes the text to a temporary file so the PSI file has a real path; the file is deleted when
  // the JVM exits.
  val path = Files.createTempFile("Example", ".kt").also { Files.writeString(it, text); it.toFile().deleteOnExit() }
  val document = EditorFactory.getInstance().createDocument(text)
  // Registers the document with the PSI manager against a PSI file for that path before the editor
  // is made.
  PsiDocumentManager.getInstance(project).documentOpened(document, PsiFile(project, VirtualFile(path)))
  return EditorFactory.getInstance().createEditor(document, project)
}

fun exampleIntentions(): CachedIntentions = CachedIntentions().apply {
  // The header intention gets one option, a variant whose header is '//'.
  intentions.add(IntentionActionWithTextCaching(InsertHeaderIntention(), listOf(InsertHeaderIntention("//"))))
  errorFixes.add(IntentionActionWithTextCaching(RemoveBlankLinesFix()))
  inspectionFixes.add(IntentionActionWithTextCaching(RunInspectionIntention("UnusedDeclaration")))
}

fun runAltEnterExample(host: ExampleHost, lifetime: Lifetime) {
  // Guest first, then controller; only the guest pass previews, executes and expands an item, and
  // it closes its own host at the end.
  for (controller in listOf(false, true)) {
    // The controller pass uses host itself, which is left open.
    val client = if (controller) host else ExampleHost("guest-1", isController = false)
    val editor = openEditor(client.project, "fun main() {\n\n  println()\n}")
    val cached = exampleIntentions()
    println("input (${if (controller) "controller" else "guest"}): ${cached.getAllActions().map { it.action.text }}")
    val menu = AltEnterMenu(client.projectSession, editor).createModel(lifetime, cached)
    // !! expects the menu model to have its items as soon as createModel returns.
    val items = menu.items.value!!.items
    items.forEach {
      println("  item ${it.text.parts.first().text}: kind ${it.kind}, priority ${it.priority}, shortcut ${it.shortcut?.parts?.first()?.text}, " +
              "expandable ${it.isExpandable}, custom ${it.customProperties}")
    }
    if (!controller) {
      // first throws NoSuchElementException if no item is of the Intention kind.
      val header = items.first { it.kind == RdPopupMenuItemKind.Intention }
      println("client previews '${header.text.parts.first().text}' -> ${menu.previewItem.sync(header.id)}")
      // Prints the document's first line to show what the execution changed.
      println("client executes it -> ${menu.executeItem.sync(header.id)}, document now: ${editor.document.text.lines().first()}")
      // The request is set on the menu, and the submenu is then read back from the same request
      // object.
      val request = RdPopupMenuExpandRequest(header.id)
      menu.expandSubmenu.set(request)
      println("client expands it -> submenu ${request.submenu.value?.items?.value?.items?.map { it.text.parts.first().text }}")
      client.close()
    }
  }
}
