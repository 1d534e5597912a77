/*
 * Publishes a client session's view of the backend settings and serves the configurables the
 * client opens in it. The published RemoteSettingsSession sits in the protocol's
 * remoteSettingsModel under a per-project key. bind runs a first refresh on the EDT, then asks for
 * another each time a plugin is loaded or unloaded. A refresh replaces the published session at
 * once if it can be disposed, and otherwise waits for its canBeDisposed flag. For a controller
 * session, each new session routes client signals to backend Configurable objects, whose Swing
 * components are created once, cached by identity and wrapped for direct transfer to the client.
 */
package com.jetbrains.rdserver.options

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.DataManager
import com.intellij.ide.plugins.DynamicPluginListener
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.UnnamedConfigurable
import com.intellij.openapi.options.ex.ConfigurableCardPanel
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.options.newEditor.SettingsTreeView
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.jetbrains.codeWithMe.model.BeControlConfigurableComponentContent
import com.jetbrains.codeWithMe.model.ConfigurableComponent
import com.jetbrains.codeWithMe.model.ConfigurableModel
import com.jetbrains.codeWithMe.model.EmptyConfigurableComponentContent
import com.jetbrains.codeWithMe.model.ReflectiveCalls
import com.jetbrains.codeWithMe.model.RemoteSettingsModel
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.codeWithMe.model.RemoteSettingsSessionKey
import com.jetbrains.codeWithMe.model.TopComponentControllerModel
import com.jetbrains.codeWithMe.model.TopComponentModel
import com.jetbrains.codeWithMe.model.remoteSettingsModel
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.lux.util.createDirectTransferComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.reflect.InvocationTargetException
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * One instance serves one ClientAppSession and, optionally, one project; everything it subscribes
 * or launches is bound to the given lifetime.
 */
class BackendRemoteSettingsHost(
  private val lifetime: Lifetime,
  private val project: Project?,
  private val session: ClientAppSession,
) {
  /**
   * Entry of this host in remoteSettingsSessions; when project is null the key is built from a
   * null id.
   */
  internal val key: RemoteSettingsSessionKey = RemoteSettingsSessionKey(project?.rdProjectId)

  /**
   * Coalesces refresh requests, so a burst of plugin events schedules at most one pending refresh.
   */
  private val isRefreshRequested: AtomicBoolean = AtomicBoolean(false)

  /**
   * Keyed by reference identity, so two configurables that are equal by equals() still get
   * separate components; values may be null when a configurable has no component.
   */
  private val initializedConfigurables = IdentityHashMap<Configurable, JComponent?>()

  /**
   * Looked up on each call from the session's protocol rather than cached.
   */
  internal fun getModel(): RemoteSettingsModel = session.protocol.remoteSettingsModel

  /**
   * Returns the cached component of the configurable, creating and caching it when [createIfNeeded] is set.
   */
  private fun getComponent(configurable: Configurable, createIfNeeded: Boolean): JComponent? {
    val existingComponent = initializedConfigurables.get(configurable)
    // A cached null is treated as absent, so with createIfNeeded a configurable without a
    // component is asked again on every call.
    if (existingComponent != null || !createIfNeeded) {
      return existingComponent
    }
    val configurableComponent = ConfigurableCardPanel.createConfigurableComponent(configurable)
    initializedConfigurables.put(configurable, configurableComponent)
    return configurableComponent
  }

  /**
   * Runs when the settings dialog closes; after clear(), the next getComponent builds fresh
   * components for each configurable.
   */
  private fun disposeComponents() {
    for (configurable in initializedConfigurables.keys) {
      configurable.disposeUIResources()
    }
    initializedConfigurables.clear()
  }

  /**
   * The plugin listener is subscribed only after the first refresh has finished on the EDT, so
   * plugin events before that are not seen.
   */
  fun bind(): Job {
    return lifetime.coroutineScope.launch {
      withContext(Dispatchers.EDT) {
        refreshRemoteSettingsModel()
      }

      // The connection is disposed together with a nested disposable of lifetime, which ends the
      // subscription when the host's lifetime ends.
      ApplicationManager.getApplication().messageBus.connect(lifetime.createNestedDisposable())
        .subscribe(DynamicPluginListener.TOPIC, object : DynamicPluginListener {
          override fun pluginLoaded(pluginDescriptor: IdeaPluginDescriptor) {
            requestRefresh()
          }

          override fun pluginUnloaded(pluginDescriptor: IdeaPluginDescriptor, isUpdate: Boolean) {
            requestRefresh()
          }
        })
    }
  }

  private fun requestRefresh() {
    // Only the caller that flips the flag from false to true launches a refresh; later callers
    // return until that refresh starts.
    if (!isRefreshRequested.compareAndSet(false, true)) {
      return
    }
    lifetime.coroutineScope.launch(Dispatchers.EDT) {
      // The flag is cleared before refreshing, so a request arriving during the refresh schedules
      // one more pass instead of being lost.
      isRefreshRequested.set(false)
      refreshRemoteSettingsModel()
    }
  }

  /**
   * Three cases: no session under key, so a new one is published; a session that can be disposed,
   * so it is replaced; or a busy session, which is marked plannedToDispose once and refreshed
   * later by requestRefresh.
   */
  private suspend fun refreshRemoteSettingsModel() {
    val seed = 95428055169293L
    when (val existingSession = this.getModel().remoteSettingsSessions[key]) {
      null -> {
        LOG.trace(decodeString(-1823198327, 1823203201, seed.toInt()))
        this.getModel().remoteSettingsSessions[key] = createNewSession()
      }

      else -> {
        // A disposable session is replaced at once, and no canBeDisposed subscription is set up.
        if (existingSession.canBeDisposed.value) {
          LOG.trace(decodeString(-1823198322, 1823194338, seed.toInt()))
          this.getModel().remoteSettingsSessions[key] = createNewSession()
          return
        }

        if (!existingSession.plannedToDispose.value) {
          // refresh later, once the session can be disposed
          LOG.trace(decodeString(-1823198321, -1823210079, seed.toInt()))
          // Setting plannedToDispose first means later refreshes take the else branch and do not
          // add a second canBeDisposed handler.
          existingSession.plannedToDispose.set(true)
          // The handler lives for the whole host lifetime and calls requestRefresh each time the
          // flag reports true; that refresh then takes the replace branch.
          existingSession.canBeDisposed.advise(this.lifetime) { canBeDisposedNow ->
            val lambdaSeed = 15652250016805L
            LOG.trace(decodeString(1389172401, 1389190724, lambdaSeed.toInt()) + canBeDisposedNow)
            if (canBeDisposedNow) {
              LOG.trace(decodeString(1389172406, -1389180497, lambdaSeed.toInt()))
              this.requestRefresh()
            }
          }
        }
        else {
          // A refresh is already planned for this session, so nothing else is done.
          LOG.trace(decodeString(-1823198324, 1823206411, seed.toInt()))
        }
      }
    }
  }

  /**
   * Built on Dispatchers.Default; the wiring below stays active for the host's lifetime, not for
   * the session's.
   */
  internal suspend fun createNewSession(): RemoteSettingsSession {
    return withContext(Dispatchers.Default) {
      // Clients that are not the controller get a session with no configurables.
      if (!session.isController) {
        return@withContext RemoteSettingsSession(emptyList())
      }
      val configurablesStorage = BackendConfigurablesStorage(project)
      val configurableInfos = configurablesStorage.configurablesInfos
      val remoteSettingsSession = RemoteSettingsSession(configurableInfos)
      // Filled with each configurable the client opens; on apply only these are checked for
      // changes, and the set is emptied when the dialog closes.
      val probablyChangedConfigurables = mutableSetOf<UnnamedConfigurable>()
      val group = createGroup(configurablesStorage)
      val settings = createMySettings(remoteSettingsSession, this@BackendRemoteSettingsHost, probablyChangedConfigurables, listOf(group))
      // An invisible panel that serves as the data context of transferred components and answers
      // Settings.KEY with the settings object built above.
      val dataContextPanel = JPanel()
      // The data provider is registered only if the lifetime is still alive and is removed when it
      // ends.
      this@BackendRemoteSettingsHost.lifetime.bracketIfAlive({
        DataManager.registerDataProvider(dataContextPanel) {
          if (Settings.KEY.`is`(it)) settings else null
        }
      }, {
        DataManager.removeDataProvider(dataContextPanel)
      })

      // Shared by the apply and cancel handlers: both forget the opened configurables and dispose
      // their cached components.
      fun cleanupOnDialogClose(probablyChangedConfigurables: MutableSet<UnnamedConfigurable>) {
        probablyChangedConfigurables.clear()
        disposeComponents()
      }

      // Apply first writes back changed configurables and then cleans up; cancel only cleans up,
      // so edits not yet applied are dropped with their components.
      remoteSettingsSession.apply.advise(lifetime) {
        applyChangesIfNeed(probablyChangedConfigurables)
        cleanupOnDialogClose(probablyChangedConfigurables)
      }

      remoteSettingsSession.cancel.advise(lifetime) {
        cleanupOnDialogClose(probablyChangedConfigurables)
      }

      val spotlightsManager = BackendSpotlightsManager(project, listOf(group), remoteSettingsSession, lifetime, lifetime.coroutineScope)

      // Runs once per configurable model the client adds, with a lifetime that ends when that
      // model is removed.
      remoteSettingsSession.configurablesModels.view(lifetime) { configurableModelLifetime, configurableId, configurableModel ->
        val configurable = configurablesStorage.getConfigurable(configurableId)
        // An unknown id logs an error and shows a label in place of the content instead of
        // throwing.
        if (configurable == null) {
          showConfigurableNotFoundError(configurableId, configurableModel, configurableModelLifetime)
          return@view
        }
        // Added before initialization, so the configurable is checked on apply even if its
        // component never gets built.
        probablyChangedConfigurables += configurable
        initConfigurableModel(configurableModel, configurable, configurableModelLifetime, spotlightsManager, dataContextPanel)
      }

      LOG.trace(SessionStrings.decode(424884259, 424885932, 111819898450055L.toInt()))

      remoteSettingsSession
    }
  }

  private fun showConfigurableNotFoundError(
    configurableId: String,
    configurableModel: ConfigurableModel,
    lifetime: Lifetime,
  ) {
    val seed = 112326716162820L
    val errorText = SplitBackendBundle.message(decodeString(436488587, -436469834, seed.toInt()), configurableId)
    LOG.error(errorText)
    // The label is set on each non-null content model the client provides for this entry.
    configurableModel.contentComponent.advise(lifetime) { contentComponentModel ->
      contentComponentModel?.content?.set(BeControlConfigurableComponentContent(label(errorText)))
    }
  }

  /**
   * Connects one client-side configurable model to its backend Configurable; every handler is
   * bound to configurableModelLifetime and runs the configurable under ClientId.localId.
   */
  private fun initConfigurableModel(
    configurableModel: ConfigurableModel,
    configurable: Configurable,
    configurableModelLifetime: Lifetime,
    spotlightsManager: BackendSpotlightsManager,
    dataContextPanel: JComponent,
  ) {
    // The component is created or taken from the cache as soon as the model appears, before the
    // client asks for content.
    val configurableComponent = ClientId.withExplicitClientId(ClientId.localId) {
      this@BackendRemoteSettingsHost.getComponent(configurable, createIfNeeded = true)
    }

    configurableModel.apply.advise(configurableModelLifetime) {
      try {
        ClientId.withExplicitClientId(ClientId.localId) {
          configurable.apply()
        }
      }
      catch (e: ConfigurationException) {
        // Invalid input is logged as a warning and shown in an error dialog rather than
        // propagated; other exceptions are not caught here.
        LOG.warn(e)
        this@BackendRemoteSettingsHost.showOnApplyExceptionMessage(e, configurable)
      }
    }

    configurableModel.reset.advise(configurableModelLifetime) {
      ClientId.withExplicitClientId(ClientId.localId) {
        configurable.reset()
      }
    }

    // The client asks, and the answer is written back into the model's isModified property.
    configurableModel.checkIsModified.advise(configurableModelLifetime) {
      val isModified = ClientId.withExplicitClientId(ClientId.localId) {
        configurable.isModified()
      }
      configurableModel.isModified.set(isModified)
    }

    // A component is built for each non-null content model; when the client swaps content models,
    // each gets its own lifetime.
    configurableModel.contentComponent.viewNotNull(configurableModelLifetime) { contentLifetime, contentComponentModel ->
      this@BackendRemoteSettingsHost.createComponent(contentComponentModel, configurable, configurableComponent, contentLifetime, spotlightsManager, dataContextPanel)
    }

    // Only configurables that provide a top component get a top component handler.
    configurable.asTopComponentProvider()?.let { topComponentProvider ->
      configurableModel.topComponentModel.viewNotNull(configurableModelLifetime) { componentLifetime, topComponentModel ->
        this@BackendRemoteSettingsHost.createComponent(topComponentModel, topComponentProvider, componentLifetime)
      }
    }
  }

  /**
   * Fills a content holder: an empty marker when the configurable has no component, otherwise a
   * transfer wrapper around the cached component.
   */
  private fun createComponent(
    contentHolder: ConfigurableComponent,
    configurable: Configurable,
    configurableComponent: JComponent?,
    componentSubscriptionLifetime: Lifetime,
    spotlightsManager: BackendSpotlightsManager,
    dataContextPanel: JComponent,
  ) {
    if (configurableComponent == null) {
      contentHolder.content.set(EmptyConfigurableComponentContent())
      return
    }
    // The spotlight painter is tied to this content's lifetime, not to the configurable's.
    spotlightsManager.installSpotlightPainter(configurableComponent, configurable, componentSubscriptionLifetime)

    // The wrapper uses the hidden panel as data context, so data lookups from the client reach the
    // Settings provider registered in createNewSession.
    val transferComponent = createDirectTransferComponent(
      lifetime = componentSubscriptionLifetime,
      session = session,
      delegate = configurableComponent,
      dataContext = dataContextPanel,
    )
    // Only a component already shown inside a JDialog marks that dialog's root pane; any other
    // window, or no window, is left alone.
    SwingUtilities.getWindowAncestor(configurableComponent)?.let { window ->
      (window as? JDialog)?.rootPane
    }?.putClientProperty(SETTINGS_HOST_WINDOW_KEY, true)

    contentHolder.content.set(BeControlConfigurableComponentContent(transferComponent))
  }

  private fun createComponent(
    contentHolder: TopComponentModel,
    topComponentProvider: Configurable.TopComponentProvider,
    componentSubscriptionLifetime: Lifetime,
  ) {
    // The controller model is published to the client before the Swing controller is built around
    // it.
    val topComponentController = TopComponentControllerModel()
    contentHolder.topComponentControllerModel.set(topComponentController)
    val componentController = createComponentController(topComponentController, componentSubscriptionLifetime, this)
    val transferComponent = createDirectTransferComponent(
      lifetime = componentSubscriptionLifetime,
      session = session,
      delegate = topComponentProvider.getCenterComponent(componentController),
    )

    contentHolder.topComponent.set(transferComponent)
  }

  /**
   * Applies each opened configurable that reports changes and logs timing and failure counts; a
   * timestamp is taken before the isModified checks, after them and after the apply loop.
   */
  private fun applyChangesIfNeed(probablyChangedConfigurables: MutableSet<UnnamedConfigurable>) {
    val seed = 132348178036769L
    // timestamps come from a method resolved reflectively
    val startArguments = ReflectiveCalls.arguments()
    val startMethod = ReflectiveCalls.method(8745756857730421894L, seed)
    val start = try {
      // Exceptions thrown inside the reflectively invoked method are rethrown unwrapped, so
      // callers see the real exception.
      startMethod.invoke(null, *startArguments) as Long
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }

    // Counters for unexpected exceptions; ConfigurationException during apply is handled
    // separately and not counted.
    var modifiedCheckFailures = 0
    var applyFailures = 0

    val models = probablyChangedConfigurables
      .filter { configurable ->
        try {
          ClientId.withExplicitClientId(ClientId.localId) {
            configurable.isModified()
          }
        }
        catch (e: Throwable) {
          // A configurable whose isModified throws is logged, counted and treated as unchanged, so
          // it is not applied.
          modifiedCheckFailures++
          LOG.error(e)
          false
        }
      }

    val checkArguments = ReflectiveCalls.arguments()
    val checkMethod = ReflectiveCalls.method(8745756857730421894L, seed)
    val finishedModelsCheck = try {
      checkMethod.invoke(null, *checkArguments) as Long
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
    // Time spent on isModified checks; for example, timestamps 1000 and 1150 give 150.
    val checkIsModifiedTime = finishedModelsCheck - start

    for (configurable in models) {
      try {
        ClientId.withExplicitClientId(ClientId.localId) {
          configurable.apply()
        }
      }
      catch (e: ConfigurationException) {
        LOG.warn(e)
        this@BackendRemoteSettingsHost.showOnApplyExceptionMessage(e, configurable)
      }
      catch (e: Throwable) {
        // Any other exception from apply is logged and counted, and the loop goes on with the next
        // configurable.
        applyFailures++
        LOG.error(e)
      }
    }

    val applyArguments = ReflectiveCalls.arguments()
    val applyMethod = ReflectiveCalls.method(8745756857730421894L, seed)
    val finishedConfigurablesApply = try {
      applyMethod.invoke(null, *applyArguments) as Long
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
    // Equal to finishedConfigurablesApply minus finishedModelsCheck; continuing the example, an
    // end of 1900 gives 1900 - 1000 - 150 = 750.
    val applyTime = finishedConfigurablesApply - start - checkIsModifiedTime

    val message = decodeString(-1239207252, 1239209357, seed.toInt()) + checkIsModifiedTime +
                  decodeString(-1239207251, -1239207079, seed.toInt()) + applyTime +
                  decodeString(-1239207254, -1239188204, seed.toInt()) + probablyChangedConfigurables.size +
                  decodeString(-1239207253, 1239203941, seed.toInt()) + models.size +
                  decodeString(-1239207256, 1239209821, seed.toInt()) + modifiedCheckFailures +
                  decodeString(-1239207255, 1239198669, seed.toInt()) + applyFailures

    // Warns when checks took over 100 or apply over 1000; in the example the check time of 150
    // alone triggers the warning, otherwise the report is only traced.
    if (checkIsModifiedTime > 100L || applyTime > 1000L) {
      LOG.warn(decodeString(-1239207242, -1239192565, seed.toInt()) + message)
    }
    else {
      LOG.trace(message)
    }
  }

  /**
   * Builds an HTML report: a header, naming the configurable when it is a full Configurable,
   * followed by the exception's HTML message.
   */
  private fun showOnApplyExceptionMessage(e: ConfigurationException, configurable: UnnamedConfigurable) {
    val seed = 130953558606426L
    val reportText = HtmlBuilder()

    // For a named Configurable the dialog's project comes from the settings tree; otherwise it
    // starts as null.
    val actualProject = if (configurable is Configurable) {
      reportText.append(SplitBackendBundle.message(decodeString(5736652, -5736540, seed.toInt()), configurable.displayName)).br()
      SettingsTreeView.prepareProject(null, configurable)
    }
    else {
      reportText.append(SplitBackendBundle.message(decodeString(5736655, -5752584, seed.toInt()))).br()
      null
    }

    reportText.append(e.messageHtml)

    // Falls back to the project of the first project session; with none, the dialog gets a null
    // project.
    Messages.showMessageDialog(
      actualProject ?: this.session.projectSessions.firstOrNull()?.project,
      reportText.wrapWith(HtmlChunk.html()).toString(),
      e.title,
      Messages.getErrorIcon()
    )
  }

  // Texts used while setting up a session, stored encoded and decoded on first use.
  private object SessionStrings {
    /**
     * Per-position masks for the initial unpacking of the stored text, used cyclically every seven
     * characters.
     */
    private val CHUNK_KEYS = intArrayOf(107, 35, 25, 50, 24, 62, 28)

    /**
     * Lookup table indexed by the low byte of an encoded string's first character; the value is
     * subtracted from both key bytes in decode.
     */
    private val OFFSETS = intArrayOf(
      9, 124, 20, 229, 59, 16, 93, 246, 84, 126,
      187, 42, 77, 66, 165, 181, 106, 0, 88, 223,
      205, 71, 196, 26, 94, 30, 109, 136, 177, 46,
      40, 121, 218, 248, 14, 137, 129, 234, 244, 183,
      12, 75, 37, 191, 173, 48, 233, 11, 150, 247,
      239, 73, 32, 243, 242, 197, 85, 6, 184, 50,
      201, 70, 103, 255, 35, 10, 147, 232, 83, 3,
      238, 208, 62, 194, 17, 182, 241, 202, 1, 116,
      107, 67, 249, 33, 164, 189, 22, 210, 158, 24,
      214, 170, 8, 152, 65, 108, 64, 185, 230, 254,
      216, 87, 203, 31, 19, 134, 95, 4, 91, 228,
      15, 186, 198, 44, 219, 138, 193, 27, 89, 81,
      213, 224, 52, 57, 82, 36, 86, 220, 122, 21,
      130, 149, 132, 235, 97, 104, 207, 236, 76, 2,
      204, 74, 7, 123, 38, 55, 166, 211, 160, 168,
      190, 135, 112, 80, 101, 47, 128, 18, 252, 25,
      226, 215, 140, 180, 179, 162, 115, 222, 56, 58,
      110, 217, 105, 192, 39, 113, 79, 237, 212, 41,
      199, 51, 92, 153, 118, 28, 120, 141, 96, 250,
      206, 240, 133, 68, 176, 78, 146, 111, 161, 142,
      23, 174, 13, 127, 54, 251, 157, 178, 225, 227,
      114, 200, 139, 144, 49, 209, 90, 99, 145, 169,
      60, 100, 159, 143, 156, 148, 171, 155, 119, 69,
      63, 195, 231, 154, 34, 61, 72, 221, 131, 172,
      43, 175, 98, 125, 188, 167, 253, 5, 53, 117,
      102, 29, 245, 151, 163, 45,
    )

    /**
     * Splits the stored text into chunks: the first is 29 characters long, and each later chunk's
     * length is the character code just before it; each character is XORed with 87 xor
     * CHUNK_KEYS[j % 7].
     */
    private val ENCODED: Array<String?> = run {
      val strings = arrayOfNulls<String>(2)
      var count = 0
      val data = ""
      val dataLength = data.length
      var chunkLength = 29
      var index = -1
      if (dataLength == 0) return@run strings
      while (true) {
        index++
        val chars = data.substring(index, index + chunkLength).toCharArray()
        for (j in chars.indices) {
          // The mask depends only on the position within the chunk.
          chars[j] = (chars[j].code xor (87 xor CHUNK_KEYS[j % 7])).toChar()
        }
        strings[count++] = String(chars).intern()
        index += chunkLength
        if (index >= dataLength) {
          break
        }
        // The length character itself is skipped by the index++ at the start of the next pass.
        chunkLength = data[index].code
      }
      strings
    }

    /**
     * Cache of decoded texts, filled on first request for each slot and reused afterwards.
     */
    private val DECODED = arrayOfNulls<String>(2)

    /**
     * Decodes the text in the slot picked by id and seed, using salt and seed for the keys;
     * unknown or empty slots yield an empty string.
     */
    fun decode(id: Int, salt: Int, seed: Int): String {
      // The slot comes from the low 16 bits of id xor seed xor 0x48a4.
      val slot = (id xor seed xor 0x48a4) and 0xffff
      if (DECODED[slot] == null) {
        val chars = (ENCODED[slot] ?: return "").toCharArray()
        val offset = OFFSETS[chars[0].code and 0xff]
        val mixed = salt xor seed
        // Low byte of salt xor seed minus the table offset, wrapped into 0..255; for example, 16 -
        // 40 = -24 becomes 232.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        // The second key comes the same way from bits 8 to 15 of salt xor seed.
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate rolling keys.
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // The key rotates right by three bits within a byte and is XORed with the decoded
            // character; for example, key 11 (00001011) rotates to 97 (01100001).
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // Interned, so repeated lookups of the same text share one instance.
        DECODED[slot] = String(chars).intern()
      }
      return DECODED[slot]!!
    }
  }

  companion object {
    // Strings of this class are stored encoded and decoded on first use.
    private val STRING_CHUNK_KEYS = intArrayOf(17, 94, 31, 49, 29, 124, 89)

    /**
     * Offset table for decodeString, indexed like OFFSETS but with different values.
     */
    private val STRING_OFFSETS = intArrayOf(
      172, 169, 80, 128, 10, 182, 90, 218, 121, 102,
      248, 39, 144, 61, 181, 157, 236, 108, 18, 50,
      84, 71, 22, 2, 60, 222, 7, 247, 148, 177,
      197, 214, 20, 189, 13, 237, 235, 104, 242, 35,
      185, 149, 166, 26, 127, 213, 219, 119, 164, 103,
      9, 156, 234, 113, 212, 196, 162, 72, 147, 65,
      114, 106, 207, 165, 176, 154, 143, 89, 24, 179,
      116, 161, 117, 155, 56, 201, 64, 16, 139, 158,
      62, 107, 195, 57, 239, 86, 53, 120, 0, 69,
      133, 6, 131, 253, 194, 209, 77, 42, 87, 134,
      232, 81, 3, 135, 111, 180, 202, 246, 30, 46,
      12, 254, 255, 36, 171, 33, 142, 205, 58, 223,
      241, 211, 238, 160, 184, 151, 199, 21, 191, 245,
      105, 226, 98, 4, 45, 220, 34, 227, 229, 51,
      76, 188, 138, 27, 14, 52, 228, 140, 109, 96,
      11, 198, 47, 217, 168, 173, 192, 243, 43, 136,
      55, 92, 85, 94, 88, 240, 41, 146, 67, 250,
      115, 141, 40, 70, 163, 25, 37, 124, 79, 130,
      152, 174, 170, 75, 204, 48, 74, 95, 83, 187,
      230, 167, 101, 1, 132, 97, 129, 5, 150, 15,
      224, 137, 59, 31, 251, 38, 17, 183, 231, 66,
      73, 123, 100, 200, 221, 206, 244, 78, 225, 118,
      54, 159, 49, 19, 28, 125, 23, 210, 91, 233,
      208, 175, 216, 112, 93, 145, 153, 126, 252, 32,
      63, 178, 215, 110, 249, 186, 8, 99, 44, 190,
      193, 122, 29, 68, 203, 82,
    )

    /**
     * Same chunk unpacking as SessionStrings, run over two blocks in turn: the first starts with
     * chunk length 8 and key 39, the second with 11 and 58.
     */
    private val ENCODED_STRINGS: Array<String?> = run {
      val strings = arrayOfNulls<String>(29)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 8
      var index = -1
      var chunkKey = 39
      var secondPart = false
      while (true) {
        // An empty block is skipped, and the loop goes straight to the block switch.
        if (dataLength > 0) {
        index++
        val chars = data.substring(index, index + chunkLength).toCharArray()
        for (j in chars.indices) {
          chars[j] = (chars[j].code xor (chunkKey xor STRING_CHUNK_KEYS[j % 7])).toChar()
        }
        strings[count++] = String(chars).intern()
        index += chunkLength
        if (index < dataLength) {
          chunkLength = data[index].code
          continue
        }
        }
        // The second time around, both blocks are done and the loop ends.
        if (secondPart) {
          break
        }
        // the table continues in a second block with its own key
        secondPart = true
        data = ""
        dataLength = data.length
        chunkLength = 11
        index = -1
        chunkKey = 58
      }
      strings
    }

    /**
     * Per-slot cache for decodeString, sized like the encoded table.
     */
    private val DECODED_STRINGS = arrayOfNulls<String>(29)

    /**
     * Marks the root pane of a dialog that hosts a backend configurable component.
     */
    val SETTINGS_HOST_WINDOW_KEY: Key<Boolean> = Key.create(decodeString(-2130249639, -2130255335, 24676751815364L.toInt()))

    /**
     * Used for trace output while sessions are created and refreshed, and for warnings about slow
     * or failing applies.
     */
    private val LOG: Logger = logger<BackendRemoteSettingsHost>()

    /**
     * Same algorithm as SessionStrings.decode, with its own slot constant 0x4a87 and this
     * companion's tables.
     */
    private fun decodeString(id: Int, salt: Int, seed: Int): String {
      val slot = (id xor seed xor 0x4a87) and 0xffff
      if (DECODED_STRINGS[slot] == null) {
        val chars = (ENCODED_STRINGS[slot] ?: return "").toCharArray()
        // The offset again depends only on the low byte of the first encoded character.
        val offset = STRING_OFFSETS[chars[0].code and 0xff]
        val mixed = salt xor seed
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // The decoded text is cached, so later calls with the same id and seed skip the key
        // derivation.
        DECODED_STRINGS[slot] = String(chars).intern()
      }
      return DECODED_STRINGS[slot]!!
    }
  }
}
