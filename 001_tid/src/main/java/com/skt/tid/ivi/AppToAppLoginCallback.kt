/*
 * Receives the outcome of the provider-app search for one IVI login. A location from the authorize
 * reply starts the provider app (AppToAppLaunchAction) on Main. With no logged-in provider app the
 * ID/password login runs on IO with the authenticator list. Failures go to the fallback-aware
 * result handler, so OTHER_TID_LOGIN still leads to ID/password login.
 */
package com.skt.tid.ivi

import android.app.Activity
import com.skt.tid.network.request.LoginRequestData
import com.skt.tid.network.response.Authenticators
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.view.IAppToAppLoginResult
import kotlinx.coroutines.Dispatchers
import java.util.ArrayList

internal class AppToAppLoginCallback(
    private val loginHelper: LoginFlowHelper,
    private val activity: Activity,
    val resultHandler: IdLoginFallbackResult,
    private val requestData: LoginRequestData
) : IAppToAppLoginResult {

    override fun onResponse(result: String) {
        loginHelper.launchWithErrorHandler(
            activity, Dispatchers.Main, "requestAppToAppLogin", resultHandler,
            AppToAppLaunchAction(result, requestData, loginHelper, resultHandler, activity)
        )
    }

    override fun onNotFoundAuthenticator(authenticatorList: ArrayList<Authenticators>?) {
        loginHelper.launchWithErrorHandler(
            activity, Dispatchers.IO, "requestIdLogin", resultHandler.result,
            IdPasswordLoginAction(loginHelper, activity, requestData, authenticatorList, resultHandler.result)
        )
    }

    override fun onFailure(error: ErrorResponse) = resultHandler.onFailure(error)
}
