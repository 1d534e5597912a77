/*
 * Checks the backend JBA info host against a client model that the test scripts. Each host call
 * goes out as a model call, and the answer comes back as a platform result type. The host's
 * `idToken` and `userData` views follow the model's `jbaAuthData` property. The `jba` field
 * installs the sign-in client handlers through `playSignInClient` right after the host is fetched.
 * The third test replaces those handlers with `set` to capture what is sent.
 */
package com.jetbrains.rdserver.jba

import com.intellij.ide.gdpr.Version
import com.intellij.ui.JBAccountInfoService.AgreementAcceptanceResult
import com.intellij.ui.JBAccountInfoService.JBAData
import com.intellij.ui.JBAccountInfoService.LicenseListResult
import com.intellij.ui.JBAccountInfoService.LoginMode
import com.intellij.ui.JBAccountInfoService.LoginResult
import com.jetbrains.rd.ide.model.AgreementAcceptanceResultModel
import com.jetbrains.rd.ide.model.JbaAuthDataModel
import com.jetbrains.rd.ide.model.JbaUserModel
import com.jetbrains.rd.ide.model.LoginModeModel
import com.jetbrains.rd.ide.model.LoginParams
import com.jetbrains.rd.ide.model.jbaInfoModel
import com.jetbrains.rd.util.lifetime.Lifetime
import example.ExampleHost
import example.playSignInClient
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

class JbaInfoTest {
  private val host = ExampleHost()
  private val model = host.protocol.jbaInfoModel
  private val user = JbaUserModel("u1", "alice", null, "Alice")
  /**
   * `also` runs after `getInstance`, so the scripted handlers are in place before any test calls
   * the host.
   */
  private val jba = BackendJbaInfoModelHost.getInstance(host.session).also { playSignInClient(model, user) }

  @Test
  fun `signing in through the client returns its user`() = runBlocking {
    assertEquals(LoginResult.LoginSuccessful(JBAData("u1", "alice", null, "Alice")), jba.performLogin(LoginMode.BROWSER, null))
  }

  @Test
  fun `the views follow the client's sign-in state`() {
    val seen = ArrayList<String?>()
    // Advising delivers the current value at once, which is why `seen` starts with null before any
    // `set`.
    jba.idToken.advise(Lifetime.Eternal) { seen.add(it) }
    model.jbaAuthData.set(JbaAuthDataModel(user, "t1"))
    assertEquals("alice", jba.userData.value?.loginName)
    // Auth data with a token but no user clears `userData` while `idToken` still moves on to "t2".
    model.jbaAuthData.set(JbaAuthDataModel(null, "t2"))
    assertEquals(null, jba.userData.value)
    model.jbaAuthData.set(null)
    assertEquals(listOf(null, "t1", "t2", null), seen)
    // The host is one instance per session: a second lookup returns the same object.
    assertSame(jba, BackendJbaInfoModelHost.getInstance(host.session))
  }

  @Test
  fun `calls carry their parameters, and the licence server's refusal reaches the caller`() = runBlocking {
    val sent = ArrayList<Any>()
    // A result with no user and a message becomes `LoginFailed` carrying that message.
    model.performLogin.set { sent.add(it); com.jetbrains.rd.ide.model.LoginResultModel(null, "cancelled") }
    model.issueTrialLicense.set { sent.add(it); com.jetbrains.rd.ide.model.LicenseListResultModel(emptyList(), "refused") }
    model.recordAgreementAcceptance.set { sent.add(it); AgreementAcceptanceResultModel("late") }
    assertEquals(LoginResult.LoginFailed("cancelled"), jba.performLogin(LoginMode.TOKEN, "gh"))
    assertEquals(LicenseListResult.LoadFailed("refused"), jba.issueTrialLicense("XY", listOf("mail")))
    // The `Version(2, 1)` argument goes over the wire as the string "2.1".
    assertEquals(AgreementAcceptanceResult.Failure("late"), jba.recordAgreementAcceptance("XY", "eua", Version(2, 1)))
    // The trial-licence params put the e-mail list first and the product code second, the reverse
    // of the host call's argument order.
    assertEquals(listOf<Any>(LoginParams(LoginModeModel.TOKEN, "gh"),
                             com.jetbrains.rd.ide.model.IssueTrialLicenseParams(listOf("mail"), "XY"),
                             com.jetbrains.rd.ide.model.RecordAgreementAcceptanceParams("XY", "eua", "2.1")), sent)
  }
}
