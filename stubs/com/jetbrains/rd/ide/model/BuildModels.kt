// Stand-in for the rd protocol's build models (com.jetbrains.rd.ide.model): build events as the
// client's build tool window receives them, with Long ids in place of the backend's objects.
package com.jetbrains.rd.ide.model

enum class BuildResultKindModel { Success, Failure, Skipped, Other }

enum class MessageEventKind { Simple, Info, Warning, Error, Statistics }

data class FilePositionModel(val path: String, val line: Int, val column: Int)

data class BuildDescriptorModel(
  val id: Long, val title: String, val workingDir: String, val startTime: Long,
  val activateToolWindowWhenAdded: Boolean?, val activateToolWindowWhenFailed: Boolean?, val autoFocusContent: Boolean?
)

abstract class BuildEventModel {
  abstract val id: Long
}

data class StartBuildEventModel(
  val buildDescriptor: BuildDescriptorModel, val consoleTextControlId: TextControlId?,
  val buildId: Long, override val id: Long, val parentId: Long?, val eventTime: Long, val message: String
) : BuildEventModel()

data class StartEventModel(
  val buildId: Long, override val id: Long, val parentId: Long?, val eventTime: Long, val message: String
) : BuildEventModel()

data class FinishBuildEventModel(
  val result: BuildResultKindModel,
  val buildId: Long, override val id: Long, val parentId: Long?, val eventTime: Long, val message: String
) : BuildEventModel()

data class FinishEventModel(
  val result: BuildResultKindModel,
  val buildId: Long, override val id: Long, val parentId: Long?, val eventTime: Long, val message: String
) : BuildEventModel()

data class MessageEventModel(
  val kind: MessageEventKind, val group: String, val navigatable: FilePositionModel?, val details: String?,
  val buildId: Long, override val id: Long, val parentId: Long, val eventTime: Long, val message: String
) : BuildEventModel()

data class OutputBuildEventModel(
  val isStdOut: Boolean,
  val buildId: Long, override val id: Long, val parentId: Long?, val eventTime: Long, val message: String
) : BuildEventModel()

data class ProgressBuildEventModel(
  val total: Long, val progress: Long, val unit: String,
  val buildId: Long, override val id: Long, val parentId: Long?, val eventTime: Long, val message: String
) : BuildEventModel()

data class PlainBuildEventModel(
  val buildId: Long, override val id: Long, val parentId: Long?, val eventTime: Long, val message: String
) : BuildEventModel()
