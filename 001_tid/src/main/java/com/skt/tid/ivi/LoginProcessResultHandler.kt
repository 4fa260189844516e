package com.skt.tid.ivi

import com.skt.tid.constants.LoginType
import com.skt.tid.utils.PreferenceUtil
import com.skt.tid.view.ILoginResult
import com.skt.tid.view.ITidLoginProcessResult
import com.skt.tid.view.vo.WebProcessResult
import com.skt.tid.view.vo.ResultType

/**
 * Handles the result of the login/logout web page. For a success result
 * type it stores [loginType] as the login state when there is no error
 * code and passes the result string to [loginResult]; for any other type it
 * reports the error response. The web view interface result is cleared
 * afterwards, except on the success path without a [loginResult].
 */
internal class LoginProcessResultHandler(
    private val helper: LoginFlowHelper,
    private val loginType: LoginType,
    private val loginResult: ILoginResult?
) : ITidLoginProcessResult {

    override fun onResult(result: WebProcessResult) {
        when (result.resultType) {
            ResultType.TYPE_URL, ResultType.TYPE_SCHEME -> {
                val errorCode = result.errorCode
                // The login state changes only for a success type with no error code. A success
                // that carries an error code still passes its result string to loginResult.
                if (errorCode.isNullOrEmpty()) {
                    var newState = loginType
                    if (loginType == LoginType.LOGOUT) {
                        newState = LoginType.LOGOUT
                    }
                    PreferenceUtil.getInstance().setLoginState(newState)
                }
                if (loginResult == null) {
                    // Returns before the web view interface result is cleared below.
                    return
                }
                val responseData = result.getResult()
                // A null result string sends nothing to loginResult, but the interface result is
                // still cleared.
                if (responseData != null) {
                    loginResult.onResponse(responseData)
                }
            }
            else -> loginResult?.onFailure(result.getErrorResponse())
        }
        // Reached on every path except a success result without loginResult.
        helper.authLib.callbackDelegate.webViewInterfaceResult = null
    }
}
