/*
 * Converts every action registered with the action manager into a model and sends the whole list
 * to one client model, then keeps that client current. After each send, listenToChanges attaches
 * an ActionChangeListener to each action's template presentation. Once per model, it also adds a
 * registration listener that launches ExtensionCreatedRegistration for this host and model each
 * time any action is registered. All of these are bound to one lifetime, so dispose detaches them
 * together, and listened is only read or written under its own lock.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.AsyncActionsModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.launch
import java.util.IdentityHashMap

/** Sends a client the application's actions and keeps the client's registry up to date. */
class BackendActionsRegistrationHost(session: ClientAppSession) : Disposable {
  val converter: BackendActionConverter = BackendActionConverter(session)

  /**
   * Parent of every listener added here and scope of the coroutines they launch; only dispose
   * terminates it.
   */
  private val lifetime = LifetimeDefinition()
  // per model, the actions whose template presentation is listened to
  private val listened = IdentityHashMap<AsyncActionsModel, MutableSet<AnAction>>()

  suspend fun sendActionRegistry(model: AsyncActionsModel) {
    val options = BackendActionConverter.Options()
    val actions = ActionManager.getInstance().registeredActions.values
    // Actions the converter turns into null are left out of what is sent, but listenToChanges
    // still gets every action.
    val models = actions.mapNotNull { converter.createModel(it, options) }
    SendActionRegistryBody(model, models, emptyList()).run()
    listenToChanges(model, actions, options)
  }

  private fun listenToChanges(model: AsyncActionsModel, actions: Collection<AnAction>, options: BackendActionConverter.Options) {
    synchronized(listened) {
      // The first send for a model creates its set and adds the registration listener; later sends
      // for that model reuse both, so that listener is added once per model.
      val modelActions = listened[model] ?: hashSetOf<AnAction>().also {
        listened[model] = it
        ActionManager.getInstance().addActionRegisteredListener(lifetime) { _, _ ->
          lifetime.coroutineScope.launch { ExtensionCreatedRegistration(this@BackendActionsRegistrationHost, model).run() }
        }
      }
      for (action in actions) {
        // add returns false for an action already listened to for this model, so a repeated send
        // attaches no second listener.
        if (!modelActions.add(action)) continue
        val listener = ActionChangeListener(this, action, options, model)
        action.templatePresentation.addPropertyChangeListener(listener)
        lifetime.onTermination { action.templatePresentation.removePropertyChangeListener(listener) }
      }
    }
  }

  override fun dispose() {
    lifetime.terminate()
  }
}
