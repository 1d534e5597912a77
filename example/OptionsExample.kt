/*
 * Drives a host's remote settings, project view data, tool window modes and port forwarding checks
 * from the client side, and prints what each step yields. Settings pages registered by
 * registerConfigurables are bound through bindSettings, which hands back the one published
 * settings session. openPage then plays the client opening a page, and events fired on page or
 * session models stand for client clicks. ExampleDataContext is both the sink a project view data
 * provider fills and the context actions read, and projectViewData builds it from file nodes.
 * waitFor polls for changes that arrive later, such as a session being replaced after a plugin
 * load.
 */
package example

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.plugins.DynamicPluginListener
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DataSnapshot
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableEP
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowEP
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.util.PsiUtilCore
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorEP
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ToolWindowViewModelExtractor
import com.intellij.ui.viewModel.extraction.ViewModelToolWindowFactory
import com.jetbrains.codeWithMe.model.BeControlConfigurableComponentContent
import com.jetbrains.codeWithMe.model.ConfigurableComponent
import com.jetbrains.codeWithMe.model.ConfigurableModel
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.codeWithMe.model.remoteSettingsModel
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.actions.BackendDataKeys
import com.jetbrains.rdserver.actions.timestamps.BackendProjectViewSelection
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortValidator
import com.jetbrains.rdserver.portForwarding.utils.LsofInfoUtil
import com.jetbrains.rdserver.portForwarding.utils.OutputInOneMinute
import com.jetbrains.rdserver.projectView.providers.BackendProjectViewDataProvider
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingUtilities

/** A host settings page: one text value, saved on apply; [failure] is thrown by apply instead. */
class TextConfigurable(override val displayName: String, var saved: String, private val failure: Exception? = null) : Configurable {
  /**
   * The component createComponent hands out; runOptionsExample looks up its root pane to see
   * whether the host marked it.
   */
  val panel = JPanel()
  /**
   * The field is added to the panel as it is built, so the text the user types is the same value
   * that isModified, apply and reset read and write.
   */
  private val field = JTextField().also { panel.add(it) }
  /**
   * Counts calls to disposeUIResources, so a page disposed twice shows 2 rather than looking
   * disposed once.
   */
  var disposed = 0

  /** The host user types [text] into the page (through the client's lux view). */
  fun edit(text: String) {
    // Sets the field directly; the page counts as modified only while this differs from saved, so
    // edit(saved) leaves isModified false.
    field.text = text
  }

  override fun createComponent() = panel
  /**
   * Compares the live field with the last saved value: saved '12' and field '14' gives true.
   */
  override fun isModified() = field.text != saved
  override fun apply() {
    // The failure is thrown before saved changes, so a failing page keeps its old value; the
    // Strict mode page keeps 'off'.
    failure?.let { throw it }
    saved = field.text
  }
  override fun reset() {
    // Puts the saved value back into the field, dropping edits that were never applied.
    field.text = saved
  }
  override fun disposeUIResources() {
    disposed++
  }
}

/** The host's registered settings pages, for [lifetime]; [created] collects each instance made. */
fun registerConfigurables(lifetime: Lifetime, created: MutableList<TextConfigurable>) {
  // Both extensions hang on one disposable nested in lifetime, so ending the lifetime unregisters
  // both pages together.
  val disposable = lifetime.createNestedDisposable()
  // The factory lambda runs each time a page instance is made, so created grows per instance, not
  // per registration; runOptionsExample reads created[0] as the font page and created[1] as the
  // strict page.
  Configurable.APPLICATION_CONFIGURABLE.registerExtension(ConfigurableEP { TextConfigurable("Font size", "12").also(created::add) }, disposable)
  // The Strict mode page throws this on every apply, which lets the example show how apply-all
  // treats one failing page among several.
  val invalid = ConfigurationException("Value must be 'on' or 'off'", "Strict mode")
  Configurable.APPLICATION_CONFIGURABLE.registerExtension(ConfigurableEP { TextConfigurable("Strict mode", "off", invalid).also(created::add) }, disposable)
}

/** Binds the settings host of [session] and gives the settings session it publishes. */
fun bindSettings(host: ExampleHost, session: ClientAppSession = host.session): RemoteSettingsSession {
  // runBlocking waits for bind to finish, so the session map read on the next line is already
  // filled when it is read.
  runBlocking { BackendRemoteSettingsHost(host.lifetime, host.project, session).bind().join() }
  // single() throws if zero or several settings sessions are published on this session's protocol,
  // so each client must have exactly one.
  return session.protocol.remoteSettingsModel.remoteSettingsSessions.values.single()
}

/** The client opens the page [id]: a page model, then its content holder; gives the content holder. */
fun openPage(session: RemoteSettingsSession, id: String): Pair<ConfigurableModel, ConfigurableComponent> {
  // The page model is registered under its id before its content holder is set, the order a client
  // uses; the printout later reads the content from that holder.
  val page = ConfigurableModel()
  session.configurablesModels[id] = page
  val content = ConfigurableComponent()
  page.contentComponent.set(content)
  return page to content
}

fun waitFor(what: String, condition: () -> Boolean) {
  // Polls every 10 ms for up to 10 seconds; check throws IllegalStateException naming what on
  // timeout, and a condition already true returns at once without sleeping.
  val end = System.currentTimeMillis() + 10_000
  while (!condition()) {
    check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
    Thread.sleep(10)
  }
}

/** The data an action run from the client sees: what the host put, then what providers add. */
class ExampleDataContext(vararg initial: Pair<DataKey<*>, Any>) : DataSink, DataSnapshot, DataContext {
  /**
   * Each initial pair becomes a supplier of its fixed value, so initial keys and later set, lazy
   * and lazyNull calls share one map, and a later put for the same key replaces the earlier one.
   */
  private val values = HashMap<DataKey<*>, () -> Any?>().apply { initial.forEach { (k, v) -> put(k) { v } } }

  override fun <T : Any> set(key: DataKey<T>, data: T?) {
    // A null data is stored as a supplier of null, which get reports the same way as an absent
    // key.
    values[key] = { data }
  }

  override fun <T : Any> lazy(key: DataKey<T>, data: () -> T?) {
    // kotlin.lazy runs data at most once, on the first read, and later reads return that cached
    // result.
    values[key] = kotlin.lazy(data)::value
  }

  override fun <T : Any> lazyNull(key: DataKey<T>) {
    values[key] = { null }
  }

  /**
   * get and getData read the same map; the unchecked cast relies on each value having been stored
   * under a key of its own type.
   */
  @Suppress("UNCHECKED_CAST")
  override fun <T : Any> get(key: DataKey<T>): T? = values[key]?.invoke() as T?

  @Suppress("UNCHECKED_CAST")
  override fun <T> getData(key: DataKey<T>): T? = values[key]?.invoke() as T?
}

/** A host project view node showing a file or directory. */
class FileNode(project: com.intellij.openapi.project.Project, item: PsiFileSystemItem) : ProjectViewNode<PsiFileSystemItem>(project, item) {
  /**
   * The node's file is taken from the PSI item it wraps.
   */
  override val virtualFile: VirtualFile get() = value.virtualFile
}

/** The data of a project view selection of [paths], as the client of [session] sends it. */
fun projectViewData(session: ClientProjectSession, vararg paths: Path): ExampleDataContext {
  // Each path must resolve to a PSI file or directory; if not, !! throws NullPointerException.
  val nodes = paths.map { FileNode(session.project, PsiUtilCore.findFileSystemItem(session.project, VirtualFile(it))!!) }
  // The context starts with the project session and the selection, the values the provider then
  // reads.
  val context = ExampleDataContext(BackendDataKeys.PROJECT_SESSION to session, BackendDataKeys.PROJECT_VIEW_SELECTION to BackendProjectViewSelection(nodes))
  // The same object is passed as both snapshot and sink, so whatever the provider adds lands in
  // the context that is returned.
  BackendProjectViewDataProvider().dataSnapshot(context, context)
  return context
}

/**
 * Example: a GlobalForwarding port from 8080 to 18080 prints as GlobalForwarding(8080->18080), and
 * several ports are joined with ', '.
 */
fun portsText(ports: List<ForwardedPort>) = ports.joinToString { "${it.configuration.javaClass.simpleName}(${it.targetPortNumber}->${it.counterpartPortNumber})" }

/**
 * Runs the sections in order, and later ones depend on earlier ones: apply-all and cancel act on
 * the font page that was opened and edited before.
 */
fun runOptionsExample(host: ExampleHost) {
  section("Options: remote settings session")
  val created = mutableListOf<TextConfigurable>()
  registerConfigurables(host.lifetime, created)
  val session = bindSettings(host)
  println("controller ${host.session.clientId.value} binds the settings host -> infos ${session.configurableInfos}")
  // A second, non-controller client with its own protocol, so its settings session is published
  // apart from the controller's and single() in bindSettings still finds one.
  val guest = ClientAppSession(ClientId("guest-1"), isController = false).also { it.protocol = Protocol("guest-1") }
  println("guest ${guest.clientId.value} binds the settings host -> infos ${bindSettings(host, guest).configurableInfos}")

  section("Options: settings page")
  // Index 0 is read as the Font size page and index 1 as Strict mode, matching the order in which
  // they were registered.
  val fontId = session.configurableInfos[0].id
  val (fontPage, fontContent) = openPage(session, fontId)
  val font = created[0]
  println("client opens '$fontId' -> content ${fontContent.content.value?.javaClass?.simpleName}, field reset to '${font.saved}'")
  val rootPane = SwingUtilities.getRootPane(font.panel)
  println("root pane of its page marked: ${rootPane?.getClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY)}")
  font.edit("14")
  // Fired after the edit, so the isModified printed next compares the field '14' with saved '12'.
  fontPage.checkIsModified.fire(Unit)
  println("user types '14', client checks -> isModified=${fontPage.isModified.value}")
  fontPage.apply.fire(Unit)
  println("client applies the page -> saved '${font.saved}'")
  // Counting logged errors before and after singles out those caused by opening an unknown page
  // id.
  val errorsBefore = Logger.errors.size
  val (_, missingContent) = openPage(session, "no.such.Configurable")
  // Each as? gives null for any other content shape, so the printout shows null instead of
  // throwing.
  val missingLabel = (missingContent.content.value as? BeControlConfigurableComponentContent)?.control as? BeLabel
  println("client opens 'no.such.Configurable' -> label '${missingLabel?.text?.value}' (text hidden), errors logged ${Logger.errors.size - errorsBefore}")

  section("Options: apply all and cancel")
  val strictId = session.configurableInfos[1].id
  openPage(session, strictId)
  val strict = created[1]
  font.edit("16")
  strict.edit("maybe")
  // Cleared so the printout lists only the dialogs raised by this apply-all.
  Messages.shown.clear()
  // Font holds '16' and Strict mode 'maybe'; Strict mode's apply always throws its
  // ConfigurationException, so its saved value stays 'off'.
  session.apply.fire(Unit)
  println("edits font '16', strict 'maybe'; client applies all -> font saved '${font.saved}', strict saved '${strict.saved}'")
  println("dialogs shown: ${Messages.shown} ; disposed font ${font.disposed}, strict ${strict.disposed}")
  openPage(session, fontId)
  session.cancel.fire(Unit)
  println("client reopens '$fontId' and cancels -> font disposed ${font.disposed}")

  section("Options: plugin load refreshes the session")
  val descriptor = object : IdeaPluginDescriptor {
    override val name = "sample-plugin"
  }
  // Announces a plugin load on the application message bus.
  ApplicationManager.getApplication().messageBus.syncPublisher(DynamicPluginListener.TOPIC).pluginLoaded(descriptor)
  // Polled rather than read once, since the flag is waited for as a later change.
  waitFor("plannedToDispose") { session.plannedToDispose.value }
  println("plugin '${descriptor.name}' loaded -> plannedToDispose=${session.plannedToDispose.value}")
  // The client's consent; only after this does the example wait for a replacement session.
  session.canBeDisposed.set(true)
  val sessions = host.protocol.remoteSettingsModel.remoteSettingsSessions
  // Reference inequality detects that the map's only session is a different object; single() also
  // needs the old one to be gone.
  waitFor("a new session") { sessions.values.single() !== session }
  println("client allows disposal -> new session published with ${sessions.values.single().configurableInfos.size} infos")

  section("Project view: data for actions")
  val root = Files.createTempDirectory("options-example")
  val src = Files.createDirectories(root.resolve("src"))
  val file = Files.writeString(src.resolve("Main.txt"), "text")
  // Registers a module rooted at the temporary directory that holds the selected files.
  ModuleManager.getInstance(host.project).modules.add(Module("app", root))
  // Selects a directory and a file together, so the provider sees mixed content.
  val data = projectViewData(host.projectSession, src, file)
  println("selection [src, src/Main.txt] ->")
  println("  IDE_VIEW dirs ${data[LangDataKeys.IDE_VIEW]?.getDirectories()?.toList()}, files ${data[PlatformDataKeys.VIRTUAL_FILE_ARRAY]?.map { it.name }}")
  println("  paste target ${data[LangDataKeys.PASTE_TARGET_PSI_ELEMENT]}, module ${data[PlatformCoreDataKeys.MODULE]}, navigatables ${data[CommonDataKeys.NAVIGATABLE_ARRAY]?.size}")
  println("  copy ${data[PlatformDataKeys.COPY_PROVIDER] != null}, delete ${data[PlatformDataKeys.DELETE_ELEMENT_PROVIDER] != null}")
  // A non-controller project session, also used below for the tool window modes.
  val guestProjectSession = ClientAppSession(ClientId("guest-2"), isController = false).openProject(host.project)
  println("same selection for a guest -> copy ${projectViewData(guestProjectSession, src, file)[PlatformDataKeys.COPY_PROVIDER]}")
  val delete = projectViewData(host.projectSession, file)
  // The delete provider comes from a selection of only the file; Files.exists then shows the
  // result on disk.
  delete[PlatformDataKeys.DELETE_ELEMENT_PROVIDER]!!.deleteElement(delete)
  println("controller deletes [src/Main.txt] -> exists ${Files.exists(file)}")
  root.toFile().deleteRecursively()

  section("Tool windows: modes")
  // All three registrations share this disposable, so they are dropped together when host.lifetime
  // ends.
  val disposable = host.lifetime.createNestedDisposable()
  ToolWindowViewModelExtractor.EP_NAME.registerExtension(object : ToolWindowViewModelExtractor {
    override fun accepts(toolWindowId: String) = toolWindowId == "Notes"
    override fun getMode() = ToolWindowExtractorMode.MIRROR
  }, disposable)
  ToolWindowExtractorEP.EP_NAME.registerExtension(ToolWindowExtractorEP("Tasks", ToolWindowExtractorMode.FALLBACK), disposable)
  ToolWindowEP.EP_NAME.registerExtension(ToolWindowEP("Preview", object : ViewModelToolWindowFactory {}), disposable)
  // Includes an unregistered id, 'Other', and null, to print the mode for ids that no extension
  // names.
  for (id in listOf("Notes", "Tasks", "Preview", "Other", null)) {
    println("mode of $id: controller ${BackendToolWindowModeProvider.getBackendToolWindowMode(id, host.projectSession)}, " +
            "guest ${BackendToolWindowModeProvider.getBackendToolWindowMode(id, guestProjectSession)}")
  }
  println("isSafeToolWindow(Notes) ${BackendToolWindowModeProvider.isSafeToolWindow("Notes")} (ids hidden)")
  println("supported tool windows '${BackendToolWindowModeProvider.getSupportedToolWindowsList()}' (bundle keys hidden)")

  section("Port forwarding")
  // Already forwarded: 8080 globally to 18080, and 5005 reversed per client to 15005; each
  // candidate below is checked against these.
  val ports = listOf(ForwardedPort(PortConfiguration.GlobalForwarding, 8080, 18080), ForwardedPort(PortConfiguration.PerClientReversedForwarding, 5005, 15005))
  println("forwarded ${portsText(ports)}")
  // Candidates: a fresh 9000, 8080 again as a target, 15005 and 18080 which are existing
  // counterparts, 70000 above the TCP maximum of 65535, and 0 as counterpart.
  val candidates = listOf(
    ForwardedPort(PortConfiguration.PerClientDirectForwarding, 9000, 19000), ForwardedPort(PortConfiguration.PerClientDirectForwarding, 8080, 28080),
    ForwardedPort(PortConfiguration.PerClientDirectForwarding, 15005, 29000), ForwardedPort(PortConfiguration.PerClientReversedForwarding, 18080, 3000),
    ForwardedPort(PortConfiguration.GlobalForwarding, 70000, 1), ForwardedPort(PortConfiguration.Exposed, 8080, 0),
  )
  for (port in candidates) println("validate ${portsText(listOf(port))} -> ${ForwardedPortValidator.validatePort(ports, port)}")
  // Checks 0 alone, which is not a usable TCP port number.
  println("validatePortInRange(0) -> ${ForwardedPortValidator.validatePortInRange(0)}")
  // runCatching turns a failure of the lookup into a Result, so the example goes on and prints
  // either outcome.
  val pids = runBlocking { runCatching { LsofInfoUtil.getPidsUsingPort(8080) } }
  println("getPidsUsingPort(8080) -> $pids (command hidden)")
  println("getOutputInOneMinute(\"echo 42\") -> '${LsofInfoUtil.getOutputInOneMinute("echo 42")?.trim()}'")
  // OutputInOneMinute is invoked as a function with the coroutine scope that runBlocking provides.
  println("OutputInOneMinute(\"echo 43\") -> '${runBlocking { OutputInOneMinute("echo 43")(this) }?.trim()}'")
}
