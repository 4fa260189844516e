/*
 * Runs as a no-argument function that starts a login through another installed provider app. It
 * searches the given authenticators for installed, scheme-type apps that support ID/password
 * login, leaving out the calling app itself. It then builds an authorize request for the first
 * match and sends it through AuthRepository, with AppToAppAuthorizeCallback handling the reply. If
 * nothing matches, it hands the whole list to the not-found listener instead.
 */
package com.skt.tid.ivi

import android.app.Activity
import com.skt.tid.constants.AuthorizeConstants
import com.skt.tid.constants.LoginType
import com.skt.tid.ivi.utils.AppInstallState
import com.skt.tid.ivi.utils.ApplicationTypeFilter
import com.skt.tid.ivi.utils.ProviderAppFinder
import com.skt.tid.network.AuthRepository
import com.skt.tid.network.builder.AuthorizeRequestBuilder
import com.skt.tid.network.request.LoginRequestData
import com.skt.tid.utils.SdkMonitor
import com.skt.tid.utils.getAppKeyHashValue
import com.skt.tid.view.vo.AuthenticatorInfo

class AppToAppLoginTask(
    private val activity: Activity,
    private val authenticators: ArrayList<AuthenticatorInfo>,
    private val notFoundListener: AuthenticatorSearchListener,
    private val requestData: LoginRequestData,
    private val authHelper: LoginController
) : () -> Unit {
    override fun invoke() {
        requestAppToAppLogin()
    }

    fun requestAppToAppLogin() {
        val appFinder = ProviderAppFinder()
        appFinder.apply {
            applicationTypeFilter = ApplicationTypeFilter.SCHEME
            installationFilter = AppInstallState.INSTALLED
            excludedAppIds.add(activity.packageName) // 자신의 패키지 명 제외
            loginType = LoginType.ID_PWD_LOGIN
        }

        val channelApps = appFinder.searchProviderApps(activity, authenticators)

        SdkMonitor.d("convert List Size :" + channelApps.size)

        // When no app qualifies, the attempt ends here without sending any request.
        if (channelApps.isEmpty()) {
            notFoundListener.onNotFoundAuthenticator(authenticators)
            return
        }

        // Only the first matching app is used, even when several qualify.
        val channel = channelApps[0]
        SdkMonitor.d("Request AppToApp login to Channel ($channel)")

        // Request authorization to authenticator app
        authHelper.run {
            val builder = AuthorizeRequestBuilder(
                requestData.state,
                requestData.nonce,
                getAppKeyHashValue(activity.packageName, requestData.nonce, activity.packageManager)
            ).apply {
                setClientID(config.clientId)
                setAuthenticator(channel)
                setPrompt(AuthorizeConstants.PROMPT.LOGIN)
                setResponseMode(AuthorizeConstants.RESPONSE_MODE.SCHEME)
                // The login hint is the chosen app's uri, or null if channel is null.
                setLoginHint(channel?.uri)
                setRedirectUri(requestData.redirectUri)
                setAcrValues(AuthorizeConstants.ACR.POS)
                setPrompt(AuthorizeConstants.PROMPT.CONFIRM_CONSENT)
                setDisplay(AuthorizeConstants.DISPLAY.SCHEME)
            }

            AuthRepository().requestAuthorizeLoginByProvider(
                builder,
                AppToAppAuthorizeCallback(authHelper, activity, notFoundListener)
            )
        }
    }
}
