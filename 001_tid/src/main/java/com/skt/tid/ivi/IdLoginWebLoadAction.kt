/*
 * Registers an ID/password LoginProcessResultHandler on the shared callback delegate, then loads
 * the login page in the web view.
 */
package com.skt.tid.ivi

import android.app.Activity
import com.skt.tid.constants.LoginType
import com.skt.tid.network.request.LoginRequestData
import com.skt.tid.utils.requestWebLoad
import com.skt.tid.view.ILoginResult

/** ID/PW 로그인 결과 처리 등록 후 로그인 페이지 로드 */
internal class IdLoginWebLoadAction(
    val loginHelper: LoginFlowHelper,
    val result: ILoginResult,
    val activity: Activity,
    val url: String,
    val requestData: LoginRequestData
) : () -> Unit {
    override fun invoke() {
        // Set before the page loads, so the page's result reaches this handler.
        loginHelper.authLib.callbackDelegate.webViewInterfaceResult =
            LoginProcessResultHandler(loginHelper, LoginType.ID_PWD_LOGIN, result)
        requestWebLoad(activity, url, requestData)
    }
}
