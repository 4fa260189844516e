package com.skt.tid.ivi

import android.app.Activity
import com.skt.tid.constants.LoginType
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.utils.PreferenceUtil
import com.skt.tid.utils.startScheme
import com.skt.tid.view.vo.WebProcessResult

/**
 * Run on the main dispatcher by [WebProcessResultListener]: stores the
 * return scheme in the result, resets the login state to LOGOUT when the
 * error is INVALID_ACCESS_TOKEN, and starts the return scheme.
 */
internal class ReturnSchemeAction(
    private val result: WebProcessResult,
    private val returnScheme: String,
    helper: LoginFlowHelper,
    private val activity: Activity
) : () -> Unit {

    override fun invoke() {
        // Stored before the scheme starts, so the scheme started is always the one recorded in the
        // result.
        result.setReturnScheme(returnScheme)
        // errorCode is a string, so the enum code is converted before comparing. A null errorCode
        // never matches.
        if (result.errorCode == ErrorResponse.Code.INVALID_ACCESS_TOKEN.code.toString()) {
            PreferenceUtil.getInstance().setLoginState(LoginType.LOGOUT)
        }
        startScheme(activity, result.getReturnScheme())
    }
}
