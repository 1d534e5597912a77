/*
 * Publishes data about the current project view selection to backend actions, and publishes
 * nothing unless the snapshot holds both a project session and a selection. Selected tree nodes
 * are filtered to ProjectViewNode, then resolved to file-system PSI items, and most published
 * values are lazy lambdas that redo this resolution from the selection when queried. Copy, cut,
 * paste and delete providers are published only when the client has file write access.
 */
package com.jetbrains.rdserver.projectView.providers

import com.intellij.ide.CopyPasteDelegator
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.impl.ModuleGroup
import com.intellij.ide.projectView.impl.moduleContext
import com.intellij.ide.projectView.impl.moduleContexts
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DataSnapshot
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleGrouper
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.util.PsiUtilCore
import com.jetbrains.rdserver.actions.BackendActionDataProvider
import com.jetbrains.rdserver.actions.BackendDataKeys
import com.jetbrains.rdserver.actions.timestamps.BackendProjectViewSelection
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.projectView.BackendIdeView
import javax.swing.JPanel

class BackendProjectViewDataProvider : BackendActionDataProvider {
    override fun dataSnapshot(sink: DataSink, snapshot: DataSnapshot) {
        val session = snapshot[BackendDataKeys.PROJECT_SESSION] ?: return
        val selection = snapshot[BackendDataKeys.PROJECT_VIEW_SELECTION] ?: return

        val project = session.project

        // The JPanel is a throwaway component; the override resolves selected elements from the
        // selection at call time and yields an empty array when nothing resolves.
        val copyPasteDelegator = object : CopyPasteDelegator(project, JPanel()) {
            override fun getSelectedElements(dataContext: DataContext): Array<PsiFileSystemItem> =
                psiItems(selection, session)?.toTypedArray() ?: emptyArray()
        }

        val ideView = BackendIdeView { psiItems(selection, session) }

        sink[LangDataKeys.IDE_VIEW] = ideView
        // The permission check runs now, once per snapshot, so without write access these keys are
        // set to null.
        sink[PlatformDataKeys.COPY_PROVIDER] = withCheckingPermissions(session) { copyPasteDelegator.copyProvider }
        sink[PlatformDataKeys.CUT_PROVIDER] = withCheckingPermissions(session) { copyPasteDelegator.cutProvider }
        sink[PlatformDataKeys.PASTE_PROVIDER] = withCheckingPermissions(session) { copyPasteDelegator.pasteProvider }
        sink[PlatformDataKeys.DELETE_ELEMENT_PROVIDER] = withCheckingPermissions(session) { BackendProjectViewDeleteElementProvider }

        sink.lazy(CommonDataKeys.NAVIGATABLE_ARRAY) {
            nodes(selection, session)?.toTypedArray() as Array<Navigatable>?
        }
        sink.lazy(PlatformDataKeys.VIRTUAL_FILE_ARRAY) {
            // One virtual file per resolved item; null when no selected node resolves to a
            // file-system item.
            psiItems(selection, session)?.map { it.virtualFile }?.toTypedArray()
        }
        sink.lazy(CommonDataKeys.VIRTUAL_FILE) {
            psiItems(selection, session)?.firstOrNull()?.virtualFile
        }
        sink.lazy(LangDataKeys.PSI_ELEMENT_ARRAY) {
            // Nodes whose value is not a PsiElement are skipped, and PSI_ELEMENT below takes the
            // first one that is.
            nodes(selection, session)?.mapNotNull { it.value as? PsiElement }?.toTypedArray()
        }
        sink.lazy(LangDataKeys.PSI_ELEMENT) {
            nodes(selection, session)?.firstNotNullOfOrNull { it.value as? PsiElement }
        }
        sink.lazy(LangDataKeys.PASTE_TARGET_PSI_ELEMENT) {
            val psiItems = psiItems(selection, session) ?: return@lazy null
            // Prefer a selected directory, otherwise the directory of the first selected file
            psiItems.filterIsInstance<PsiDirectory>().firstOrNull()?.let { return@lazy it }
            // For example, selecting a file in directory X and directory Y yields Y, while
            // selecting only that file yields X.
            psiItems.firstNotNullOfOrNull { (it as? PsiFile)?.containingDirectory }?.let { return@lazy it }
            return@lazy null
        }
        sink.lazy(PlatformCoreDataKeys.MODULE) {
            // Items with no module are dropped, so two files both in module M give M, files in M
            // and N give null, and no resolvable module gives null.
            psiItems(selection, session)
                ?.mapNotNull { ModuleUtilCore.findModuleForPsiElement(it) }
                ?.distinct()
                ?.singleOrNull()
        }
        sink.lazy(LangDataKeys.MODULE_CONTEXT) {
            // A module context is given only when exactly one node is selected.
            nodes(selection, session)?.singleOrNull()?.let {
                moduleContext(project, it.value)
            }
        }
        sink.lazy(LangDataKeys.MODULE_CONTEXT_ARRAY) {
            moduleContextArray(session, selection)
        }
        sink.lazy(ModuleGroup.ARRAY_DATA_KEY) {
            // Lists every module of the project, each as its own group keyed by its module file
            // path, regardless of the selection.
            ModuleGrouper.instanceFor(project).allModules
                .map { ModuleGroup(listOf(it.moduleFilePath)) }
                .toTypedArray()
        }
    }

    // Providers that modify files are only available with write access
    private fun <T : Any> withCheckingPermissions(session: ClientProjectSession, getter: () -> T?): T? {
        // The getter is not called without write access, so no provider is built then.
        if (!ClientPermissionManager.getInstance(session).hasFileWriteAccess())
            return null
        return getter()
    }

    /**
     * Tries the node value as a file-system item, then the containing file of a PSI value, then
     * looks up the node's virtual file; null if all fail.
     */
    private fun findPsiFileSystemItem(node: AbstractTreeNode<*>): PsiFileSystemItem? {
        (node.value as? PsiFileSystemItem)?.let { return it }
        (node.value as? PsiElement)?.let { return it.containingFile }
        (node as? ProjectViewNode<*>)?.virtualFile?.let { file ->
            return PsiUtilCore.findFileSystemItem(node.project, file)
        }
        return null
    }

    /**
     * nodes returns null rather than an empty list so callers can chain with the safe-call
     * operator and publish null.
     */
    private companion object {

        /**
         * Returns the selected project view nodes, or null if there are none.
         */
        private fun nodes(
            selection: BackendProjectViewSelection,
            session: ClientProjectSession
        ): List<ProjectViewNode<*>>? = selection.getNodes(session)
            .filterIsInstance<ProjectViewNode<*>>()
            .ifEmpty { null }
    }

    private fun psiItems(selection: BackendProjectViewSelection, session: ClientProjectSession): List<PsiFileSystemItem>? {
        // Nodes that do not resolve are dropped, and an all-unresolved selection also gives null.
        return nodes(selection, session)?.mapNotNull { findPsiFileSystemItem(it) }?.ifEmpty { null }
    }

    private fun moduleContextArray(session: ClientProjectSession, selection: BackendProjectViewSelection): Array<Module> {
        // Nodes with null values are dropped, and an empty selection passes an empty array to
        // moduleContexts.
        val projectViewNodes = nodes(selection, session)?.mapNotNull { it.value } ?: emptyList()

        return moduleContexts(session.project, projectViewNodes.toTypedArray()).toTypedArray()
    }
}
