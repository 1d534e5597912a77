// Stand-in for the IDE platform's application (com.intellij.openapi.application): the host program,
// with its services, message bus and the Swing event thread.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import javax.swing.SwingUtilities
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class Application : ComponentManagerImpl() {
  val messageBus = MessageBus()

  val isDispatchThread: Boolean get() = SwingUtilities.isEventDispatchThread()

  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

  fun invokeAndWait(runnable: Runnable) {
    if (isDispatchThread) runnable.run() else SwingUtilities.invokeAndWait(runnable)
  }
}

object ApplicationManager {
  private var application: Application? = null

  /**
   * The platform returns the application set at startup, or null before that; this stub creates
   * one on the first call instead.
   */
  @JvmStatic
  fun getApplication(): Application = application ?: synchronized(this) { application ?: Application().also { application = it } }

  /** Starts a fresh application, as the host does at its start. */
  @JvmStatic
  fun setApplication(newApplication: Application) {
    application = newApplication
  }
}

val Dispatchers.EDT: CoroutineContext get() = Dispatchers.Swing

class ModalityState private constructor(private val name: String) {
  override fun toString(): String = name

  companion object {
    private val ANY = ModalityState("any")

    @JvmStatic
    fun any(): ModalityState = ANY
  }
}

class ModalityStateElement(val state: ModalityState) : AbstractCoroutineContextElement(Key) {
  companion object Key : CoroutineContext.Key<ModalityStateElement>
}

fun ModalityState.asContextElement(): CoroutineContext = ModalityStateElement(this)
