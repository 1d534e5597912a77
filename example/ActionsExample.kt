/*
 * Plays a host plug-in that registers actions and feeds the host's converters, printing what
 * reaches the client at each step. runActionsExample first registers two actions and a group,
 * sends the registry over the session's async actions model and waits until a later registration
 * reaches the client too. It then dumps a cached update session, converts a sequence of build
 * events, diffs two highlighter lists and filters a project view selection by project session. The
 * build event classes and the highlighter helper only supply that input, and every build event
 * reports the same event time.
 */
package example

import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.FileNavigatable
import com.intellij.build.FilePosition
import com.intellij.build.events.BuildEvent
import com.intellij.build.events.EventResult
import com.intellij.build.events.FinishBuildEvent
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.MessageEventResult
import com.intellij.build.events.OutputBuildEvent
import com.intellij.build.events.ProgressBuildEvent
import com.intellij.build.events.StartBuildEvent
import com.intellij.build.events.SuccessResult
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Constraints
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.asyncActionsModel
import com.jetbrains.rdserver.actions.ActionTimestamp
import com.jetbrains.rdserver.actions.BackendActionTimestampProvider
import com.jetbrains.rdserver.actions.BackendActionTimestampValidator
import com.jetbrains.rdserver.actions.BackendActionsRegistrationHost
import com.jetbrains.rdserver.actions.BackendActionConverter
import com.jetbrains.rdserver.actions.BackendDataKeys
import com.jetbrains.rdserver.actions.timestamps.BackendProjectViewSelection
import com.jetbrains.rdserver.actions.dumpUpdateSessionCaches
import com.jetbrains.rdserver.build.toProtocolModel
import com.jetbrains.rdserver.daemon.syntax.RangeHighlighterIterator
import com.jetbrains.rdserver.daemon.syntax.calculateDiff
import com.jetbrains.rdserver.daemon.syntax.textAttributesKeys
import com.jetbrains.rdserver.daemon.syntax.toList
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

/** A plain action, as a plug-in of the host would declare it. */
class ExampleAction(text: String) : AnAction(text)

// Build events as a build tool of the host reports them.
open class ExampleBuildEvent(override val id: Any, override val parentId: Any?, override val message: String) : BuildEvent {
  /**
   * A fixed time keeps the printed protocol models identical from run to run.
   */
  override val eventTime: Long = 1_000
}

/**
 * A start event has no parent and carries the build's descriptor.
 */
class ExampleStartBuildEvent(id: Any, message: String, override val buildDescriptor: DefaultBuildDescriptor) :
  ExampleBuildEvent(id, null, message), StartBuildEvent

/**
 * The message is built from the numbers, for example progress 1 of total 2 gives "compiling 1/2".
 */
class ExampleProgressEvent(id: Any, parentId: Any?, override val progress: Long, override val total: Long) :
  ExampleBuildEvent(id, parentId, "compiling $progress/$total"), ProgressBuildEvent {
  override val unit: String = "files"
}

/**
 * Output counts as standard output unless isStdOut is set to false.
 */
class ExampleOutputEvent(id: Any, parentId: Any?, message: String, override val isStdOut: Boolean = true) :
  ExampleBuildEvent(id, parentId, message), OutputBuildEvent

/**
 * details is not stored as a field; it is handed to the event's result.
 */
class ExampleMessageEvent(
  id: Any, parentId: Any?, message: String, override val kind: MessageEvent.Kind,
  private val navigatable: Navigatable?, details: String? = null
) : ExampleBuildEvent(id, parentId, message), MessageEvent {
  override val group: String = "compiler"
  override val result: MessageEventResult = object : MessageEventResult {
    override val details: String? = details
  }
  /**
   * The navigatable passed in is returned for any project.
   */
  override fun getNavigatable(project: Project): Navigatable? = navigatable
}

object ExampleSuccess : SuccessResult

/**
 * A finish event has no parent; its result decides how the build ends.
 */
class ExampleFinishBuildEvent(id: Any, message: String, override val result: EventResult) :
  ExampleBuildEvent(id, null, message), FinishBuildEvent

/**
 * Each key name becomes a TextAttributesKey, so highlighter(5, 9, "IDENTIFIER", "UNUSED") carries
 * two keys over the range 5 to 9.
 */
fun highlighter(start: Int, end: Int, vararg keys: String) = RangeHighlighter(start, end).also {
  it.textAttributesKeys = keys.map(::TextAttributesKey).toTypedArray()
}

fun runActionsExample(host: ExampleHost) {
  val actionManager = ActionManager.getInstance()
  val registrationHost = host.session.service<BackendActionsRegistrationHost>()

  section("Send the action registry")
  val open = ExampleAction("Open")
  val save = ExampleAction("Save")
  actionManager.registerAction("Example.Open", open)
  actionManager.registerAction("Example.Save", save)
  val group = DefaultActionGroup("Example tools")
  group.add(open)
  // The anchor names Example.Open by the id it was registered under above, so Save is placed after
  // Open.
  group.add(save, Constraints(Constraints.Anchor.AFTER, "Example.Open"))
  actionManager.registerAction("Example.Tools", group)
  println("registered: ${actionManager.registeredActions.keys.sorted()}")
  val model = host.protocol.asyncActionsModel
  // Each batch the client receives is reduced to its action ids and queued, so the main thread can
  // wait for a given id.
  val received = LinkedBlockingQueue<List<String>>()
  // Subscribed before sendActionRegistry so that the first batch is not missed.
  model.registerActions.advise(host.lifetime) { models ->
    println("client registers: ${models.map { "${it.id} '${it.text}'" }}")
    received.add(models.map { it.id })
  }
  model.promotedActions.change.advise(host.lifetime) { println("client promoted actions: $it") }
  runBlocking { registrationHost.sendActionRegistry(model) }

  section("Re-register a changed action")
  println("Example.Save text: 'Save' -> 'Save All'")
  // Changed after the first send, so the new text can only reach the client in a later batch.
  save.templatePresentation.text = "Save All"
  println("a new action Example.Close is registered; the registry is sent again:")
  actionManager.registerAction("Example.Close", ExampleAction("Close"))
  // Keeps polling until a batch contains Example.Close. A batch without it gives false == false,
  // which continues the loop. A 5-second timeout returns null, and null == false ends the loop
  // without an error.
  while (received.poll(5, TimeUnit.SECONDS)?.contains("Example.Close") == false) Unit

  section("Dump an update session")
  val updateSession = SuspendingUpdateSession()
  // The error count is taken first, so only errors logged by the dump are printed afterwards.
  val errorsBefore = Logger.errors.size
  val dump = runBlocking {
    // Computing presentations for the group and both actions fills the session's cache that the
    // dump reads.
    for (action in listOf(group, open, save)) updateSession.presentation(action)
    dumpUpdateSessionCaches(updateSession, host.session, registrationHost.converter, BackendActionConverter.Options(), group)
  }
  println("update session of Example.Tools (group, Open, Save) cached; the cache-key names are hidden strings")
  // The dump is a triple of presentations, children and inline actions.
  println("presentations: ${dump.first}, children: ${dump.second}, inline actions: ${dump.third}")
  println("errors logged: ${Logger.errors.drop(errorsBefore).map { it.message }}")

  section("Timestamp extension points")
  println("provider EP '${BackendActionTimestampProvider.EP.name}', validator EP '${BackendActionTimestampValidator.EP.name}' (names hidden)")

  section("Build events to protocol models")
  // A plain object is used as the id; the events below use it as their parent, so it is matched by
  // identity.
  val buildId = Any()
  val descriptor = DefaultBuildDescriptor(buildId, "Build example", "/work/example", 1_000)
  val console = TextControlId(RdDocumentId(7), 1)
  // The events arrive in build order: start, progress, output, a warning with a file position and
  // details, then finish.
  val events = listOf(
    ExampleStartBuildEvent(buildId, "Build started", descriptor),
    ExampleProgressEvent("compile", buildId, 1, 2),
    ExampleOutputEvent("out", buildId, "javac Main.java"),
    ExampleMessageEvent("warn", buildId, "unused variable", MessageEvent.Kind.WARNING,
                        FileNavigatable(FilePosition(File("/work/example/Main.java"), 3, 8)), "x is never read"),
    ExampleFinishBuildEvent("finish", "Build finished", ExampleSuccess),
  )
  for (event in events) {
    // Each event is converted with the same project, build id and console id, so only the event
    // itself varies between lines.
    println("${event.javaClass.simpleName} '${event.message}' -> ${event.toProtocolModel(host.project, buildId, console)}")
  }

  section("Highlighter diff")
  // Compared with old, the first highlighter of new is identical, the second keeps its range but
  // gains the UNUSED key, and the third uses a different range and key.
  val old = listOf(highlighter(0, 4, "KEYWORD"), highlighter(5, 9, "IDENTIFIER"), highlighter(10, 12, "NUMBER"))
  val new = listOf(highlighter(0, 4, "KEYWORD"), highlighter(5, 9, "IDENTIFIER", "UNUSED"), highlighter(13, 15, "STRING"))
  println("old: ${old.map { "$it ${it.textAttributesKeys?.toList()}" }}")
  println("new: ${new.map { "$it ${it.textAttributesKeys?.toList()}" }}")
  // The diff returns a pair, which is destructured into the removed and added highlighters.
  val (removed, added) = calculateDiff(RangeHighlighterIterator(old), RangeHighlighterIterator(new))
  println("removed: $removed, added: $added")
  println("new as a list: ${RangeHighlighterIterator(new).toList()}")

  section("Action data for the project view")
  println("data keys: ${BackendDataKeys.PROJECT_SESSION}, ${BackendDataKeys.PROJECT_VIEW_SELECTION}")
  // toString prints project:value, matching the literal list in the output line below.
  class Node(project: Project, value: String) : AbstractTreeNode<String>(project, value) {
    override fun toString() = "${project.name}:$value"
  }
  // Two nodes belong to the host project and one belongs to a separate project named other, so
  // filtering by the host's project session has something to drop.
  val selection = BackendProjectViewSelection(listOf(Node(host.project, "src"), Node(Project("other"), "lib"), Node(host.project, "README.md")))
  println("selected nodes: [example:src, other:lib, example:README.md]; of ${host.projectSession}: ${selection.getNodes(host.projectSession)}")
  println("ActionTimestamp.getFlags() = ${ActionTimestamp.getFlags()}")
}
