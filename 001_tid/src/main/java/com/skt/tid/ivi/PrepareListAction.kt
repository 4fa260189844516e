/*
 * Asks the server for the authenticator list used for another-ID login, and hands the reply to
 * PrepareListCallback. Without device info, no request is sent and ERROR_INTERNAL is reported
 * through the same callback.
 */
package com.skt.tid.ivi

import android.app.Activity
import com.skt.tid.network.AuthRepository
import com.skt.tid.network.request.LoginRequestData
import com.skt.tid.network.response.ErrorResponse

/** 다른 아이디 로그인을 위한 Prepare 요청 */
internal class PrepareListAction(
    val loginHelper: LoginFlowHelper,
    val activity: Activity,
    val callback: AppToAppLoginCallback,
    val requestData: LoginRequestData
) : () -> Unit {
    override fun invoke() {
        val prepareCallback = PrepareListCallback(loginHelper, activity, callback, requestData)
        // A null deviceInfo makes run return null, which takes the elvis branch.
        loginHelper.authLib.deviceInfo?.run {
            AuthRepository().getPrepareList(loginHelper.authLib.clientId, this, prepareCallback)
        } ?: prepareCallback.onFailure(ErrorResponse.Code.ERROR_INTERNAL.errorResponse)
    }
}
