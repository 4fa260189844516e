/*
 * Wraps an ILoginResult for one app-to-app login attempt and passes successful responses straight
 * through. A failure coded OTHER_TID_LOGIN does not reach the caller. Instead it starts an
 * ID/password login on an IO-dispatched login task. Every other failure goes to the wrapped result
 * and is logged.
 */
package com.skt.tid.ivi

import android.app.Activity
import com.skt.tid.network.AuthRepository
import com.skt.tid.network.request.LoginRequestData
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.utils.SdkMonitor
import com.skt.tid.view.ILoginResult
import com.skt.tid.view.vo.AuthenticatorInfo
import kotlinx.coroutines.Dispatchers

internal class AppToAppLoginCallback(
    private val result: ILoginResult,
    private val authHelper: LoginController,
    private val activity: Activity,
    private val requestData: LoginRequestData
) : ILoginResult {

    override fun onResponse(result: String) {
        this.result.onResponse(result)
    }

    override fun onFailure(error: ErrorResponse) {
        if (ErrorResponse.Code.OTHER_TID_LOGIN.equalsCode(error.errorCode)) {
            val idPwNotFoundCaller = "requestIdLogin"
            // The task and IdPwdLoginCallback report to the original result, not to this wrapper,
            // so a later failure does not come back into this method.
            authHelper.launchLoginTask(activity, Dispatchers.IO, idPwNotFoundCaller, result) {
                val callback = IdPwdLoginCallback(authHelper, activity, result, requestData)
                SdkMonitor.d("Request ID/Password login.")
                val list: ArrayList<AuthenticatorInfo>? = null
                if (list != null) {
                    val task = IdPwdLoginUrlCallback(activity, list, callback, requestData, authHelper)
                    authHelper.launchLoginTask(activity, Dispatchers.IO, "requestIdLoginUrl.callback", callback, task)
                } else {
                    // The prepare list is requested with the configured client id and device info,
                    // and PrepareListCallback carries on from it. If device info is missing, that
                    // callback fails at once with ERROR_INTERNAL.
                    val callback1 = PrepareListCallback(authHelper, activity, callback, requestData)
                    val deviceInfo = authHelper.config.deviceInfo
                    if (deviceInfo != null) {
                        AuthRepository().getPrepareList(authHelper.config.clientId, deviceInfo, callback1)
                    } else {
                        callback1.onFailure(ErrorResponse.Code.ERROR_INTERNAL.errorResponse)
                    }
                }
            }
            // Returning here means the fallback login replaces the error report rather than
            // following it.
            return
        }

        // error 결과 전달.
        result.onFailure(error)
        SdkMonitor.d("AppToApp login failed. (Error Code = ${error.errorCode}) ${error.errorMessage}")
    }
}
