// Stand-in for the IDE platform's markup models (com.intellij.openapi.editor.markup): the
// highlighters of a document in a project, or of one editor.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class MarkupModel {
  private val highlighters = CopyOnWriteArrayList<RangeHighlighter>()

  val allHighlighters: Array<RangeHighlighter> get() = highlighters.toTypedArray()

  fun addRangeHighlighter(textAttributesKey: TextAttributesKey?, startOffset: Int, endOffset: Int): RangeHighlighter =
    RangeHighlighter(startOffset, endOffset, textAttributesKey).also { highlighters.add(it) }
}

object DocumentMarkupModel {
  private val MODELS = Key.create<ConcurrentHashMap<Project, MarkupModel>>("DocumentMarkupModel.models")

  /** The document's markup in [project]; made when [create] is set. */
  @JvmStatic
  fun forDocument(document: Document, project: Project, create: Boolean): MarkupModel? {
    val models = synchronized(document) {
      document.getUserData(MODELS) ?: ConcurrentHashMap<Project, MarkupModel>().also { document.putUserData(MODELS, it) }
    }
    return if (create) models.getOrPut(project) { MarkupModel() } else models[project]
  }
}
