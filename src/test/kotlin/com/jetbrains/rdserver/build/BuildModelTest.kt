/*
 * Tests toProtocolModel on build events: the model type chosen for each event kind and the ids the
 * models carry. It also checks how descriptors, results and navigatables are carried across.
 * Events come from example classes or anonymous objects that add a single interface.
 */
package com.jetbrains.rdserver.build

import com.intellij.build.BuildDescriptor
import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.events.EventResult
import com.intellij.build.events.FailureResult
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.SkippedResult
import com.intellij.build.events.StartEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.pom.Navigatable
import com.jetbrains.rd.ide.model.BuildResultKindModel
import com.jetbrains.rd.ide.model.FinishBuildEventModel
import com.jetbrains.rd.ide.model.MessageEventModel
import com.jetbrains.rd.ide.model.PlainBuildEventModel
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.StartBuildEventModel
import com.jetbrains.rd.ide.model.StartEventModel
import com.jetbrains.rd.ide.model.TextControlId
import example.ExampleBuildEvent
import example.ExampleFinishBuildEvent
import example.ExampleHost
import example.ExampleMessageEvent
import example.ExampleStartBuildEvent
import example.ExampleSuccess
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class BuildModelTest {
  private val project = ExampleHost().project
  /**
   * Used both as the build's id and as the start event's id, so the two ids map to one model id.
   */
  private val buildId = "build-1"

  @Test
  fun `a start build event carries the same id for the same object and the console id`() {
    val console = TextControlId(RdDocumentId(3), 1)
    val descriptor = DefaultBuildDescriptor(buildId, "Build", "/w", 5)
    val model = assertIs<StartBuildEventModel>(ExampleStartBuildEvent(buildId, "start", descriptor).toProtocolModel(project, buildId, console))
    // The start event's id and the build id are the same string, so the model id, the build id and
    // the descriptor id all match.
    assertEquals(model.buildId, model.id)
    assertEquals(model.buildId, model.buildDescriptor.id)
    // An event with another id gets a different model id.
    assertNotEquals(model.id, ExampleBuildEvent("other", buildId, "").toProtocolModel(project, buildId).id)
    assertEquals(console, model.consoleTextControlId)
    // A DefaultBuildDescriptor gives false here.
    assertEquals(false, model.buildDescriptor.activateToolWindowWhenAdded)
  }

  @Test
  fun `event kinds choose their model`() {
    // Adding only StartEvent to a plain event is enough to get a StartEventModel.
    assertIs<StartEventModel>(object : ExampleBuildEvent("s", buildId, "sub"), StartEvent {}.toProtocolModel(project, buildId))
    assertIs<PlainBuildEventModel>(ExampleBuildEvent("p", buildId, "plain").toProtocolModel(project, buildId))
    val plainDescriptor = object : BuildDescriptor {
      override val id: Any = buildId
      override val title = "Build"
      override val workingDir = "/w"
      override val startTime = 0L
    }
    val start = ExampleStartBuildEvent(buildId, "start", DefaultBuildDescriptor(buildId, "", "", 0))
    // Delegates to a real start event but swaps in a descriptor that is not a
    // DefaultBuildDescriptor, which leaves activateToolWindowWhenAdded null.
    val model = object : com.intellij.build.events.StartBuildEvent by start {
      override val buildDescriptor = plainDescriptor
    }.toProtocolModel(project, buildId) as StartBuildEventModel
    assertNull(model.buildDescriptor.activateToolWindowWhenAdded)
    // An EventResult that is not success, failure or skip maps to Other.
    val results = listOf(ExampleSuccess, object : FailureResult {}, object : SkippedResult {}, object : EventResult {})
    assertEquals(listOf(BuildResultKindModel.Success, BuildResultKindModel.Failure, BuildResultKindModel.Skipped, BuildResultKindModel.Other),
                 results.map { (ExampleFinishBuildEvent("f", "done", it).toProtocolModel(project, buildId) as FinishBuildEventModel).result })
  }

  @Test
  fun `a message without a parent gets the id of 0 and is logged, a non-file navigatable has no position`() {
    Logger.errors.clear()
    val event = ExampleMessageEvent("m", null, "oops", MessageEvent.Kind.ERROR, object : Navigatable {})
    val model = assertIs<MessageEventModel>(event.toProtocolModel(project, buildId))
    // A missing parent gets the same id as an event whose id is 0.
    assertEquals(ExampleBuildEvent(0, null, "").toProtocolModel(project, buildId).id, model.parentId)
    assertNull(model.navigatable)
    // Exactly one error is logged, under a category ending in BuildHost.
    assertTrue(Logger.errors.single().category.endsWith("BuildHost"))
  }
}
