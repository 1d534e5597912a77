// Stand-in for the protocol's account models (com.jetbrains.rd.ide.model): the client's sign-in
// state and the calls the backend makes to the client's account service.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.RdCall

data class JbaUserModel(val id: String, val loginName: String, val email: String?, val presentableName: String)

data class JbaAuthDataModel(val jbaUser: JbaUserModel?, val idToken: String?)

enum class LoginModeModel { BROWSER, TOKEN }

data class LoginParams(val loginMode: LoginModeModel, val authProviderId: String?)

data class GetLicensesParams(val productCode: String)

data class IssueTrialLicenseParams(val consentOptions: List<String>, val productCode: String)

data class RecordAgreementAcceptanceParams(val productCode: String, val documentName: String, val acceptedVersion: String)

data class JbaServiceConfigurationModel(val accountUrl: String)

/** A signed-in user, or the failure's message. */
data class LoginResultModel(val user: JbaUserModel?, val errorMessage: String?)

/** The licence ids, or the failure's message. */
data class LicenseListResultModel(val licenseIds: List<String>, val errorMessage: String?)

data class AgreementAcceptanceResultModel(val errorMessage: String?)

class JbaInfoModel {
  val jbaAuthData: IProperty<JbaAuthDataModel?> = Property(null)
  val getServiceConfiguration = RdCall<Unit, JbaServiceConfigurationModel>()
  val performLogin = RdCall<LoginParams, LoginResultModel>()
  val getAvailableLicenses = RdCall<GetLicensesParams, LicenseListResultModel>()
  val issueTrialLicense = RdCall<IssueTrialLicenseParams, LicenseListResultModel>()
  val recordAgreementAcceptance = RdCall<RecordAgreementAcceptanceParams, AgreementAcceptanceResultModel>()
}

val IProtocol.jbaInfoModel: JbaInfoModel get() = getOrCreateExtension(JbaInfoModel::class) { JbaInfoModel() }
