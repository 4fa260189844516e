/*
 * Builds a login authorize request with the given display, records it on the exception handler,
 * and opens the resulting URL. The URL is opened in a provider app through a scheme URI when
 * within-app is requested, and otherwise through openUrl. A non-empty qr_login_code switches the
 * endpoint to /oidc/v20/qr/read.
 */
package com.skt.tid.core

import android.content.Context
import com.skt.tid.constants.AuthorizeConstants
import com.skt.tid.exception.TidExceptionHandler
import com.skt.tid.network.AuthRequestFactory
import com.skt.tid.network.request.LoginRequestData
import com.skt.tid.utils.SdkMonitor
import com.skt.tid.utils.extension.isNotNullOrEmpty
import com.skt.tid.utils.extension.openSchemeUri
import com.skt.tid.view.AuthFailResult

internal suspend fun AuthDelegate.sendLoginRequest(
    context: Context,
    loginRequestData: LoginRequestData,
    display: AuthorizeConstants.DISPLAY,
    params: Map<String, String>?,
    exceptionHandler: TidExceptionHandler,
    isWithinApp: Boolean,
    callback: AuthFailResult
) {

    val clientId = this.authLib.clientId
    val isQrLogin = params?.get("qr_login_code").isNotNullOrEmpty()

    val authorizeRequest = AuthRequestFactory.buildAuthorizeRequest(
        context = context, clientId = clientId, loginRequestData = loginRequestData,
        acr = AuthorizeConstants.ACR.LOGIN, display = display
    ).apply {
        params?.let {
            // qr_login_code 값은 user_code 키로 옮겨서 전달
            val replacedParams = it.toMutableMap()
            // The key is renamed even when its value is empty, e.g. {qr_login_code=AB, x=1}
            // becomes {x=1, user_code=AB}; only a non-empty value changes the endpoint.
            replacedParams.remove("qr_login_code")?.let { value ->
                replacedParams["user_code"] = value
            }
            this.setParams(replacedParams.toMap())
        }
    }

    exceptionHandler.apply {
        requestUri = "/oidc/v20/authorize"
        authorizeRequestBuilder = authorizeRequest
    }

    val url =
        if (isQrLogin) "/oidc/v20/qr/read"
        else "/oidc/v20/authorize"

    val loginUrl = AuthRequestFactory.buildRequestUrl(
        url = url,
        requestParams = authorizeRequest.hashMap

    )
    SdkMonitor.d("Login URL : $loginUrl")
    if (isWithinApp) {
        // If openSchemeUri throws, runCatching absorbs the failure and control falls through to
        // openUrl below. Only a successful open reports app-to-app success and returns early. The
        // replace turns an authorize? segment into provider?, so a qr/read URL passes unchanged.
        runCatching {
            openSchemeUri(
                context = context,
                outUri = "sso.provider://auth.example/app2app?url=" + loginUrl.replace(
                    "authorize?",
                    "provider?"
                ),
                callback = callback,
                fromACorB = true
            )
        }.onSuccess {
            this.handleAppToAppSuccess()
            return
        }
    }
    this.openUrl(
        context = context,
        loginUrl = loginUrl
    )
}
