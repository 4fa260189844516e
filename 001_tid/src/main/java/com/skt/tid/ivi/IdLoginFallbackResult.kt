/*
 * Wraps an ILoginResult for app-to-app login. Success passes straight through. An OTHER_TID_LOGIN
 * error starts an ID/password login on the IO dispatcher instead of reporting failure. The
 * fallback reports to the wrapped result, not to this wrapper, so another OTHER_TID_LOGIN error
 * cannot start a second fallback.
 */
package com.skt.tid.ivi

import android.app.Activity
import com.skt.tid.network.request.LoginRequestData
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.utils.Debug
import com.skt.tid.view.ILoginResult
import kotlinx.coroutines.Dispatchers

/**
 * AppToApp 로그인 결과 callback. 다른 아이디 로그인 오류시 ID/PW로그인으로 fallback 처리
 */
internal class IdLoginFallbackResult(
    val result: ILoginResult,
    val loginHelper: LoginFlowHelper,
    val activity: Activity,
    val requestData: LoginRequestData
) : ILoginResult {
    override fun onResponse(result: String) = this.result.onResponse(result)

    override fun onFailure(error: ErrorResponse) {
        // Only this error code triggers the fallback; every other code fails directly.
        if (ErrorResponse.Code.OTHER_TID_LOGIN.equalsCode(error.errorCode)) {
            loginHelper.launchWithErrorHandler(
                context = activity,
                dispatcher = Dispatchers.IO,
                contextName = "requestIdLogin",
                result = this.result,
                action = IdPasswordLoginAction(loginHelper, activity, requestData, null, this.result)
            )
        } else {
            // The failure is passed on before the debug line logs it.
            this.result.onFailure(error)
            Debug.d("AppToApp login failed. (Error Code = ${error.errorCode}) ${error.errorMessage}")
        }
    }
}
