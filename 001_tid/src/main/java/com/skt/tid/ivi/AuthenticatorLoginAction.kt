/*
 * Picks an installed scheme-capable provider app for the given authenticators, leaving out this
 * app itself. It then sends an authorize request naming that app through AuthRepository. The
 * server reply goes to AuthorizeProviderCallback. With no match, the caller is told no
 * authenticator was found. The request carries the login state, the nonce and an app key hash
 * built from the package name and that nonce.
 */
package com.skt.tid.ivi

import android.app.Activity
import com.skt.tid.constants.AuthorizeConstants
import com.skt.tid.constants.LoginType
import com.skt.tid.network.AuthRepository
import com.skt.tid.network.builder.AuthorizeRequestBuilder
import com.skt.tid.network.request.LoginRequestData
import com.skt.tid.utils.Debug
import com.skt.tid.utils.getAppKeyHashValue
import com.skt.tid.ivi.utils.AppInstallState
import com.skt.tid.network.response.Authenticators
import com.skt.tid.ivi.utils.ProviderAppFinder
import com.skt.tid.ivi.utils.ApplicationTypeFilter

/** 인증 요청을 위한 Authenticator 확인 및 Authorize 요청 */
internal class AuthenticatorLoginAction(
    val activity: Activity,
    val authenticators: ArrayList<Authenticators>,
    val callback: AppToAppLoginCallback,
    val requestData: LoginRequestData,
    val loginHelper: LoginFlowHelper
) : () -> Unit {
    private fun requestAuthorizeWithAuthenticator() {
        val targetApps = ProviderAppFinder().apply {
            applicationTypeFilter = ApplicationTypeFilter.SCHEME
            installationFilter = AppInstallState.INSTALLED
            // Leaves out the running app so it never selects itself as the provider.
            excludedAppIds.add(activity.packageName)
            loginType = LoginType.ID_PWD_LOGIN
        }.searchProviderApps(activity, authenticators)

        Debug.d("convert List Size :${targetApps.size}")

        if (targetApps.isEmpty()) {
            // Passes the full input list, not the filtered one, since the filtered one is empty.
            callback.onNotFoundAuthenticator(this.authenticators)
        } else {
            // Only the first match is used; any others are ignored.
            targetApps[0].let { authenticator ->
                Debug.d("Request AppToApp login to Channel ($authenticator)")
                val builder = AuthorizeRequestBuilder(
                    state = requestData.state,
                    nonce = requestData.nonce,
                    appKeyHash = getAppKeyHashValue(
                        packageName = activity.packageName,
                        nonce = requestData.nonce,
                        packageManager = activity.packageManager
                    )
                ).apply {
                    setClientID(loginHelper.authLib.clientId)
                    setAuthenticator(authenticator)
                    setPrompt(AuthorizeConstants.PROMPT.LOGIN)
                    setResponseMode(AuthorizeConstants.RESPONSE_MODE.SCHEME)
                    // The authenticator's URI, if any, is sent as the login hint.
                    setLoginHint(authenticator?.uri)
                    setRedirectUri(requestData.redirectUri)
                    setAcrValues(AuthorizeConstants.ACR.POS)
                    setPrompt(AuthorizeConstants.PROMPT.CONFIRM_CONSENT)
                    setDisplay(AuthorizeConstants.DISPLAY.SCHEME)
                }
                // The reply comes back through AuthorizeProviderCallback, which parses it on the
                // IO dispatcher.
                AuthRepository().requestAuthorizeLoginByProvider(
                    builder = builder,
                    callBack = AuthorizeProviderCallback(loginHelper, activity, callback)
                )
            }
        }
    }

    override fun invoke() = requestAuthorizeWithAuthenticator()
}
