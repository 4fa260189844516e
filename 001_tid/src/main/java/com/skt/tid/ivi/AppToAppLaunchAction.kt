/*
 * Starts app-to-app login by building a scheme URL from the login URL and optional theme and
 * orientation parameters. It registers a LoginProcessResultHandler on the shared callback
 * delegate, then opens the scheme. The result handler hears of a failed launch as an uninstalled
 * authenticator.
 */
package com.skt.tid.ivi

import android.app.Activity
import com.skt.tid.constants.LoginType
import com.skt.tid.network.request.LoginRequestData
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.utils.startScheme

/**
 * AppToApp 로그인 시작
 */
internal class AppToAppLaunchAction(
    val url: String,
    val requestData: LoginRequestData,
    val loginHelper: LoginFlowHelper,
    val resultHandler: IdLoginFallbackResult,
    val activity: Activity
) : () -> Unit {
    private fun startAppToAppLogin() {
        // An empty prepared URL ends the action silently: no handler is registered and nothing is
        // reported.
        prepareAppToAppLogin(url)?.let { prepareUrl ->
            if (prepareUrl.isNotEmpty()) {
                // Set before the scheme is opened, so the result coming back from the other app
                // finds its handler.
                loginHelper.authLib.callbackDelegate.webViewInterfaceResult =
                    LoginProcessResultHandler(loginHelper, LoginType.APP_TO_APP_LOGIN, resultHandler)

                // Any non-null value from startScheme is treated as the authenticator app not
                // being installed.
                startScheme(activity, prepareUrl)?.let {
                    resultHandler.onFailure(ErrorResponse.Code.ERROR_NOT_INSTALLED_AUTHENTICATOR.errorResponse)
                }
            }
        }
    }

    /**
     * For url "x?a=1" with params theme=dark it yields "x?a=1&theme=dark"; "&" is appended as is,
     * so the URL is expected to carry a query already.
     */
    private fun prepareAppToAppLogin(loginUrl: String): String? {
        return StringBuilder().run {
            append(loginUrl)
            // Missing params or keys add nothing.
            requestData.params?.also {
                it["theme"]?.also { theme -> append("&theme=${theme}") }
                it["orientation"]?.also { orientation -> append("&orientation=${orientation}") }
            }
            toString()
        }
    }

    override fun invoke() = startAppToAppLogin()
}
