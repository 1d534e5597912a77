// Stand-in for the IDE platform's data management (com.intellij.ide): data providers registered on
// Swing components, the context read up a component's parents, and the copy/paste/delete providers.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.util.ui.UIUtil
import java.awt.Component
import java.util.WeakHashMap
import javax.swing.JComponent

fun interface DataProvider {
  fun getData(dataId: String): Any?
}

object DataManager {
  private val providers = WeakHashMap<Component, DataProvider>()

  @JvmStatic
  fun getInstance(): DataManager = this

  @JvmStatic
  fun registerDataProvider(component: JComponent, provider: DataProvider) = synchronized(providers) { providers[component] = provider }

  @JvmStatic
  fun removeDataProvider(component: JComponent) = synchronized(providers) { providers.remove(component) }

  /** The data of [component]'s own provider, then of its parents'; a foster parent ([UIUtil.setFosterParent]) stands for the Swing one. */
  fun getDataContext(component: Component): DataContext = object : DataContext {
    @Suppress("UNCHECKED_CAST")
    override fun <T> getData(key: DataKey<T>): T? {
      var current: Component? = component
      while (current != null) {
        synchronized(providers) { providers[current] }?.getData(key.name)?.let { return it as T }
        current = (current as? JComponent)?.getClientProperty(UIUtil.FOSTER_PARENT_KEY) as? Component ?: current.parent
      }
      return null
    }
  }
}

interface IdeView {
  fun getDirectories(): Array<PsiDirectory>
}

interface DeleteProvider {
  fun canDeleteElement(dataContext: DataContext): Boolean
  fun deleteElement(dataContext: DataContext)
}

interface CopyProvider

interface CutProvider

interface PasteProvider

/** A view's copy, cut and paste providers; the view gives its selection by overriding [getSelectedElements]. */
open class CopyPasteDelegator(project: Project, component: JComponent) {
  open fun getSelectedElements(dataContext: DataContext): Array<out PsiElement> = emptyArray()

  val copyProvider: CopyProvider = object : CopyProvider {}
  val cutProvider: CutProvider = object : CutProvider {}
  val pasteProvider: PasteProvider = object : PasteProvider {}
}
