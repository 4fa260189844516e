/*
 * Receives the ID/password login page URL and loads it via IdLoginWebLoadAction on the Main
 * dispatcher; failures pass straight to the wrapped result.
 */
package com.skt.tid.ivi

import android.app.Activity
import com.skt.tid.network.request.LoginRequestData
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.view.ILoginResult
import kotlinx.coroutines.Dispatchers

/** ID/PW 로그인 */
internal class IdLoginUrlCallback(
    val loginHelper: LoginFlowHelper,
    val activity: Activity,
    val result: ILoginResult,
    val requestData: LoginRequestData
) : ILoginResult {
    /**
     * Here the parameter result is the URL string, while this.result is the wrapped listener given
     * to the load action.
     */
    override fun onResponse(result: String) =
        loginHelper.launchWithErrorHandler(
            context = activity,
            dispatcher = Dispatchers.Main,
            contextName = "requestIdLoginUrl",
            result = this.result,
            action = IdLoginWebLoadAction(loginHelper, this.result, activity, result, requestData)
        )

    override fun onFailure(error: ErrorResponse) = result.onFailure(error)
}
