/*
 * Builds a join authorize request with JOIN acr and native-view display, and merges any extra
 * params into it; null params leave the request unchanged. The join URI and the builder are
 * recorded on the exception handler. The /oidc/v20/join URL is then built from the request's
 * parameter map and opened through openUrl.
 */
package com.skt.tid.core

import android.content.Context
import com.skt.tid.constants.AuthorizeConstants
import com.skt.tid.exception.TidExceptionHandler
import com.skt.tid.network.AuthRequestFactory
import com.skt.tid.network.request.LoginRequestData
import com.skt.tid.utils.SdkMonitor

internal suspend fun AuthDelegate.sendJoinRequest(
    context: Context,
    loginRequestData: LoginRequestData,
    params: Map<String, String>?,
    exceptionHandler: TidExceptionHandler
) {
    val clientId = this.authLib.clientId

    val authorizeRequest = AuthRequestFactory.buildAuthorizeRequest(
        context = context, clientId = clientId, loginRequestData = loginRequestData,
        acr = AuthorizeConstants.ACR.JOIN, display = AuthorizeConstants.DISPLAY.NATIVEVIEW
    ).apply {
        params?.let {
            this.setParams(it)
        }
    }

    exceptionHandler.apply {
        requestUri = "/oidc/v20/join"
        authorizeRequestBuilder = authorizeRequest
    }

    val joinUrl = AuthRequestFactory.buildRequestUrl(
        url = "/oidc/v20/join",
        requestParams = authorizeRequest.hashMap
    )
    SdkMonitor.d("Join URL : $joinUrl")
    this.openUrl(context, joinUrl)
}
