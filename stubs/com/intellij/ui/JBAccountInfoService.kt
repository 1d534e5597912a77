// Stand-in for the IDE platform's account service types (com.intellij.ui): the signed-in user and
// the results of the account calls.
package com.intellij.ui

interface JBAccountInfoService {
  data class JBAData(val id: String, val loginName: String, val email: String?, val presentableName: String)

  data class JbaServiceConfiguration(val accountUrl: String)

  enum class LoginMode { BROWSER, TOKEN }

  sealed class LoginResult {
    data class LoginSuccessful(val jbaUser: JBAData) : LoginResult()
    data class LoginFailed(val errorMessage: String) : LoginResult()
  }

  sealed class LicenseListResult {
    data class LicenseList(val licenseIds: List<String>) : LicenseListResult()
    data class LoadFailed(val errorMessage: String) : LicenseListResult()
  }

  sealed class AgreementAcceptanceResult {
    data object Success : AgreementAcceptanceResult()
    data class Failure(val errorMessage: String) : AgreementAcceptanceResult()
  }
}
