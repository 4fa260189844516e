/*
 * Routes the final redirect URL of a login or join flow. A non-blank code query parameter is
 * forwarded with the current login request data for exchange. A path containing /reOpenInApp
 * rebuilds the login request data and launches a reopen on the main scope. Anything else, like an
 * explicit failure, goes to error handling with the fail callback. The login request data field is
 * a var because the reopen branch replaces it.
 */
package com.skt.tid.core

import android.content.Context
import android.net.Uri
import com.skt.tid.network.builder.AuthorizeRequestBuilder
import com.skt.tid.network.request.LoginRequestData
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.utils.PKCEHelper
import com.skt.tid.utils.SdkMonitor
import com.skt.tid.utils.isValidWebUrl
import com.skt.tid.utils.extension.buildCallbackUri
import com.skt.tid.view.AuthFailResult
import com.skt.tid.view.ILoginResult
import kotlinx.coroutines.launch

/**
 * 로그인 및 회원가입 요청 후 redirect 결과 url을 넘겨 받는 콜백 클래스입니다.
 *
 * onResponse 는 결과 url에 code 값이 있으면 auth code를 전달하고, `/reOpenInApp` 경로이면 InApp 재로딩을 시도하며, 그 외에는 에러를 전달합니다.
 * onFailure 는 전달받은 에러를 그대로 에러 처리에 위임합니다.
 */
class RedirectResultHandler internal constructor(
    private val delegate: AuthDelegate,
    private val context: Context,
    private var loginRequestData: LoginRequestData,
    private val callback: AuthFailResult
) : ILoginResult {

    override fun onResponse(result: String) {
        val uri = Uri.parse(result)
        val path = uri.path.orEmpty()
        // A missing code parameter becomes an empty string, so absent and empty codes both fail
        // the blank check below.
        val authCode = uri.getQueryParameter("code").orEmpty()

        if (authCode.isNotBlank()) {
            delegate.authLib.coreDelegate.sendAuthCode(
                context = context,
                authCode = authCode,
                result = result,
                loginRequestData = loginRequestData,
                callback = callback
            )
            // The custom tab callback is cleared only on this branch, after the code has been
            // handed off.
            delegate.authLib.callbackDelegate.clearCustomTabCallback()

        } else if (path.contains("/reOpenInApp")) {
            val authorizeRequest = AuthorizeRequestBuilder(delegate.authLib.clientId)
            // The new data keeps the previous code verifier when it is non-empty and otherwise
            // takes PKCEHelper's verifier. Inside apply, loginRequestData still reads the old
            // field value, because the assignment happens only after apply returns.
            this.loginRequestData = LoginRequestData(redirectUri = buildCallbackUri(context, "")).apply {
                if (loginRequestData.codeVerifier?.isNotEmpty() == true) {
                    codeVerifier = loginRequestData.codeVerifier
                } else {
                    codeVerifier = PKCEHelper.codeVerifier
                }
            }
            SdkMonitor.d("reOpen InApp -> loading url:$result")
            val loadUrl: String? = null
            if (!isValidWebUrl(loadUrl)) {
                delegate.authLib.coreDelegate.handleError(
                    error = ErrorResponse.Code.ERROR_INVALID_LOGIN_URL.errorResponse,
                    callback = callback
                )
                return
            }

            val openUrl = "$loadUrl&${authorizeRequest.queryParams}"
            val reOpenUri = Uri.parse(result)
            // Any query from the redirect is appended after the authorize parameters, e.g. a
            // redirect ending in ?a=1 adds &a=1, while a blank or missing query adds nothing.
            val newOpenUrl = StringBuilder(openUrl).also {
                if (reOpenUri.query.isNullOrBlank() == false) {
                    it.append("&${reOpenUri.query}")
                }
            }.toString()
            delegate.authLib.scopeMain.launch {
                ReOpenInAppCoroutine(delegate = delegate, handler = this@RedirectResultHandler,url = newOpenUrl)
            }
        } else {
            delegate.authLib.coreDelegate.handleError(
                error = ErrorResponse.Code.ERROR_EMPTY_RESULT.errorResponse,
                callback = callback
            )
        }
    }

    override fun onFailure(error: ErrorResponse) {
        delegate.authLib.coreDelegate.handleError(
            error = error,
            callback = callback
        )
    }

}
