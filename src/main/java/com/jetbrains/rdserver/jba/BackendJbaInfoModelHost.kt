/*
 * Exposes account data and account operations for one client session by delegating to a protocol
 * model reached through that session. Two reactive property views derive the user data and the ID
 * token from the model's auth-data property, so they update whenever that property changes. Each
 * suspend method wraps its arguments in a params object, starts the matching model call, suspends
 * until the call completes, and converts the result to JBAccountInfoService types with fromModel.
 */
package com.jetbrains.rdserver.jba

import com.intellij.ide.gdpr.Version
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.ui.JBAccountInfoService
import com.jetbrains.rd.ide.model.GetLicensesParams
import com.jetbrains.rd.ide.model.IssueTrialLicenseParams
import com.jetbrains.rd.ide.model.JbaAuthDataModel
import com.jetbrains.rd.ide.model.JbaInfoModel
import com.jetbrains.rd.ide.model.LoginParams
import com.jetbrains.rd.ide.model.RecordAgreementAcceptanceParams
import com.jetbrains.rd.ide.model.jbaInfoModel
import com.jetbrains.rd.platform.codeWithMe.jba.fromModel
import com.jetbrains.rd.platform.codeWithMe.jba.toModel
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.map
import com.jetbrains.rdserver.core.getProtocol

internal class BackendJbaInfoModelHost(private val session: ClientAppSession) {
    /**
     * A getter, not a stored field: every access asks the session's protocol for the model again.
     */
    private val jbaInfoModel: JbaInfoModel
        get() = session.getProtocol().jbaInfoModel

    /**
     * Yields null both when there is no auth data and when the auth data carries no user.
     */
    val userData: IPropertyView<JBAccountInfoService.JBAData?> = jbaInfoModel.jbaAuthData.map { jbaAuthData: JbaAuthDataModel? ->
        userDataFromAuth(jbaAuthData)
    }

    /**
     * The token string, or null whenever the auth data is null.
     */
    val idToken = jbaInfoModel.jbaAuthData.map { jbaAuthData: JbaAuthDataModel? ->
        idTokenFromAuth(jbaAuthData)
    }

    private fun userDataFromAuth(jbaAuthData: JbaAuthDataModel?): JBAccountInfoService.JBAData? {
        return if (jbaAuthData == null) {
            null
        }
        else {
            jbaAuthData.jbaUser?.fromModel()
        }
    }

    private fun idTokenFromAuth(jbaAuthData: JbaAuthDataModel?): String? {
        return jbaAuthData?.idToken
    }

    suspend fun getServiceConfiguration(): JBAccountInfoService.JbaServiceConfiguration {
        return jbaInfoModel.getServiceConfiguration.startSuspending(Unit).fromModel()
    }

    suspend fun performLogin(loginMode: JBAccountInfoService.LoginMode, authProviderId: String?): JBAccountInfoService.LoginResult {
        val loginParams = LoginParams(loginMode.toModel(), authProviderId)
        return jbaInfoModel.performLogin.startSuspending(loginParams).fromModel()
    }

    suspend fun getAvailableLicenses(productCode: String): JBAccountInfoService.LicenseListResult {
        val params = GetLicensesParams(productCode)
        return jbaInfoModel.getAvailableLicenses.startSuspending(params).fromModel()
    }

    suspend fun issueTrialLicense(productCode: String, consentOptions: List<String>): JBAccountInfoService.LicenseListResult {
        // Argument order differs from this method's signature: consent options come before the
        // product code.
        val params = IssueTrialLicenseParams(consentOptions, productCode)
        return jbaInfoModel.issueTrialLicense.startSuspending(params).fromModel()
    }

    suspend fun recordAgreementAcceptance(productCode: String, documentName: String, acceptedVersion: Version): JBAccountInfoService.AgreementAcceptanceResult {
        // The version is sent in its string form.
        val params = RecordAgreementAcceptanceParams(productCode, documentName, acceptedVersion.toString())
        return jbaInfoModel.recordAgreementAcceptance.startSuspending(params).fromModel()
    }

    companion object {
        /**
         * Looks up the instance registered as a service of the given session.
         */
        fun getInstance(session: ClientAppSession): BackendJbaInfoModelHost = session.service()
    }
}
