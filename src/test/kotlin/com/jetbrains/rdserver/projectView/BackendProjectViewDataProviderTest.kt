/*
 * Tests the backend project-view data provider. `projectViewData` builds a project-view selection
 * for a session and returns the data the provider snapshots. `tree` creates a `src` directory with
 * one file and registers a module rooted at the temp dir. The tests read views, files, modules,
 * navigatables and the copy, paste and delete providers. The providers that change files are
 * withheld from guests.
 */
package com.jetbrains.rdserver.projectView

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.jetbrains.rdserver.actions.BackendDataKeys
import com.jetbrains.rdserver.actions.timestamps.BackendProjectViewSelection
import com.jetbrains.rdserver.projectView.providers.BackendProjectViewDataProvider
import example.ExampleDataContext
import example.ExampleHost
import example.projectViewData
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class BackendProjectViewDataProviderTest {
  private val host = ExampleHost()

  @TempDir
  lateinit var root: Path

  /**
   * Returns the `src` directory and its file `A.txt`. Both lie under module "app", whose root is
   * the temp dir.
   */
  private fun tree(): Pair<Path, Path> {
    val src = Files.createDirectories(root.resolve("src"))
    ModuleManager.getInstance(host.project).modules.add(Module("app", root))
    return src to Files.writeString(src.resolve("A.txt"), "a")
  }

  @AfterEach
  fun close() = host.close()

  @Test
  fun `selection gives the view, files, paste target and providers`() {
    val (src, file) = tree()
    val data = projectViewData(host.projectSession, src, file)
    // Only the selected directory becomes a directory of the IDE view.
    assertEquals(listOf(src), data[LangDataKeys.IDE_VIEW]!!.getDirectories().map { it.virtualFile.path })
    assertEquals(listOf("src", "A.txt"), data[PlatformDataKeys.VIRTUAL_FILE_ARRAY]!!.map { it.name })
    // The selected directory is the paste target.
    assertEquals(src, (data[LangDataKeys.PASTE_TARGET_PSI_ELEMENT] as com.intellij.psi.PsiDirectory).virtualFile.path)
    assertEquals("app", data[PlatformCoreDataKeys.MODULE]?.name)
    assertEquals("app", data[LangDataKeys.MODULE_CONTEXT_ARRAY]!!.single().name)
    // One navigatable per selected item, so 2.
    assertEquals(2, data[CommonDataKeys.NAVIGATABLE_ARRAY]!!.size)
    assertNotNull(data[PlatformDataKeys.COPY_PROVIDER])
    assertNotNull(data[PlatformDataKeys.PASTE_PROVIDER])
  }

  @Test
  fun `a guest gets no providers that change files`() {
    val (src, file) = tree()
    // A guest session is opened on the same project.
    val guest = ClientAppSession(ClientId("guest"), isController = false).openProject(host.project)
    val data = projectViewData(guest, src, file)
    listOf(PlatformDataKeys.COPY_PROVIDER, PlatformDataKeys.CUT_PROVIDER, PlatformDataKeys.PASTE_PROVIDER, PlatformDataKeys.DELETE_ELEMENT_PROVIDER)
      .forEach { assertNull(data[it], it.name) }
    assertNotNull(data[LangDataKeys.IDE_VIEW])
  }

  @Test
  fun `an empty selection gives no items and files of two modules no module`() {
    val (src, file) = tree()
    val empty = ExampleDataContext(BackendDataKeys.PROJECT_SESSION to host.projectSession,
                                   BackendDataKeys.PROJECT_VIEW_SELECTION to BackendProjectViewSelection(emptyList()))
    // The same context is both the source and the sink, so the snapshot's results are read back
    // from `empty`.
    BackendProjectViewDataProvider().dataSnapshot(empty, empty)
    assertNull(empty[LangDataKeys.PSI_ELEMENT_ARRAY])
    assertNull(empty[CommonDataKeys.VIRTUAL_FILE])
    assertNull(empty[LangDataKeys.PASTE_TARGET_PSI_ELEMENT])
    // With no selection the IDE view still exists but lists no directories.
    assertEquals(0, empty[LangDataKeys.IDE_VIEW]!!.getDirectories().size)
    // Module "lib" is rooted at `src`. `file` and `outside` can then resolve to different modules,
    // and no single module is reported.
    ModuleManager.getInstance(host.project).modules.add(Module("lib", src))
    val outside = Files.writeString(root.resolve("B.txt"), "b")
    assertNull(projectViewData(host.projectSession, file, outside)[PlatformCoreDataKeys.MODULE])
  }

  @Test
  fun `delete provider removes the selected file`() {
    val (_, file) = tree()
    val data = projectViewData(host.projectSession, file)
    val provider = data[PlatformDataKeys.DELETE_ELEMENT_PROVIDER]!!
    assert(provider.canDeleteElement(data))
    // Deleting through the provider removes the file from disk.
    provider.deleteElement(data)
    assertFalse(Files.exists(file))
  }
}
