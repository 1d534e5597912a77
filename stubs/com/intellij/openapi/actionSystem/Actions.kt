// Stand-in for the IDE platform's actions (com.intellij.openapi.actionSystem): actions with their
// template presentation, groups, and the application's registry of actions by id.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Key
import com.jetbrains.rd.util.lifetime.Lifetime
import java.beans.PropertyChangeListener
import java.beans.PropertyChangeSupport
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** What an action shows; setters notify the property change listeners. */
class Presentation(text: String? = null) {
  private val changes = PropertyChangeSupport(this)
  private val clientProperties = ConcurrentHashMap<Key<*>, Any>()

  var text: String? = text
    set(value) { val old = field; field = value; changes.firePropertyChange("text", old, value) }
  var isEnabled: Boolean = true
    set(value) { val old = field; field = value; changes.firePropertyChange("enabled", old, value) }
  var isVisible: Boolean = true
    set(value) { val old = field; field = value; changes.firePropertyChange("visible", old, value) }

  fun addPropertyChangeListener(listener: PropertyChangeListener) = changes.addPropertyChangeListener(listener)
  fun removePropertyChangeListener(listener: PropertyChangeListener) = changes.removePropertyChangeListener(listener)

  /**
   * The platform's Presentation has putClientProperty for storing client properties; this stub has
   * no way to fill the map, so getClientProperty always gives null.
   */
  @Suppress("UNCHECKED_CAST")
  fun <T> getClientProperty(key: Key<T>): T? = clientProperties[key] as T?

  /** A copy of the values, without the listeners. */
  fun copy(): Presentation = Presentation(text).also {
    it.isEnabled = isEnabled
    it.isVisible = isVisible
  }
}

abstract class AnAction(text: String? = null) {
  val templatePresentation: Presentation = Presentation(text)
}

abstract class ActionGroup(text: String? = null) : AnAction(text) {
  abstract fun getChildren(): Array<AnAction>
}

/** Where a child goes in its group: [anchor] relative to the action [relativeToActionId]. */
class Constraints(val anchor: Anchor, val relativeToActionId: String?) {
  enum class Anchor { AFTER }
}

open class DefaultActionGroup(text: String? = null) : ActionGroup(text) {
  private val children = CopyOnWriteArrayList<Pair<AnAction, Constraints?>>()

  /**
   * The platform's DefaultActionGroup places the action by the anchor relative to
   * relativeToActionId; this stub always appends it at the end and keeps the constraints only for
   * getConstraints.
   */
  fun add(action: AnAction, constraints: Constraints? = null) {
    children.add(action to constraints)
  }

  fun getConstraints(action: AnAction): Constraints? = children.firstOrNull { it.first === action }?.second

  override fun getChildren(): Array<AnAction> = children.map { it.first }.toTypedArray()
}

class Separator : AnAction()

class EmptyAction : AnAction()

/** The application's actions by id; tells listeners of every action registered. */
class ActionManager {
  private val actions = ConcurrentHashMap<String, AnAction>()
  private val listeners = CopyOnWriteArrayList<(String, AnAction) -> Unit>()

  fun registerAction(id: String, action: AnAction) {
    check(actions.putIfAbsent(id, action) == null) { "Action id $id is already registered" }
    for (listener in listeners) listener(id, action)
  }

  fun getId(action: AnAction): String? = actions.entries.firstOrNull { it.value === action }?.key

  val registeredActions: Map<String, AnAction> get() = actions.toMap()

  fun addActionRegisteredListener(lifetime: Lifetime, listener: (id: String, action: AnAction) -> Unit) {
    listeners.add(listener)
    lifetime.onTermination { listeners.remove(listener) }
  }

  companion object {
    @JvmStatic
    fun getInstance(): ActionManager = ApplicationManager.getApplication().service()
  }
}
