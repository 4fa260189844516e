/*
 * Handles the prepare reply. A returned authenticator list goes to AuthenticatorLoginAction,
 * launched through launchWithErrorHandler on the IO dispatcher, which picks a provider app and
 * sends the authorize request. Failures go straight to the login callback's result handler.
 */
package com.skt.tid.ivi

import android.app.Activity
import com.skt.tid.network.remote.PrepareResultCallBack
import com.skt.tid.network.request.LoginRequestData
import com.skt.tid.network.response.Authenticators
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.NetworkResponse
import kotlinx.coroutines.Dispatchers

/**
 * prepare 다른 아이디 로그인을 위한 Authenticator 조회 처리용 callback
 */
internal class PrepareListCallback(
    val loginHelper: LoginFlowHelper,
    val activity: Activity,
    val callback: AppToAppLoginCallback,
    val requestData: LoginRequestData
) : PrepareResultCallBack {
    /**
     * Errors thrown while choosing an authenticator or building the request reach the error
     * handler bound to callback.
     */
    override fun onResponse(response: NetworkResponse, list: ArrayList<Authenticators>) = loginHelper.launchWithErrorHandler(
        context = activity,
        dispatcher = Dispatchers.IO,
        contextName = "requestAuthenticatorList",
        result = callback,
        action = AuthenticatorLoginAction(activity, list, callback, requestData, loginHelper)
    )

    /**
     * Prepare errors end the flow with no fallback.
     */
    override fun onFailure(error: ErrorResponse) {
        callback.resultHandler.onFailure(error)
    }
}
