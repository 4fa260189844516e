/*
 * Builds a login authorize request in native-view display and tags it with the required service.
 * The tidBiz URI and the builder are stored on the exception handler. The /oidc/v20/tidBiz URL is
 * then built from the request's parameter map and opened through openUrl.
 */
package com.skt.tid.core

import android.content.Context
import com.skt.tid.constants.AuthorizeConstants
import com.skt.tid.exception.TidExceptionHandler
import com.skt.tid.network.AuthRequestFactory
import com.skt.tid.network.request.LoginRequestData
import com.skt.tid.utils.SdkMonitor

internal suspend fun AuthDelegate.sendTidBizRequest(
    context: Context,
    loginRequestData: LoginRequestData,
    requiredService: String,
    exceptionHandler: TidExceptionHandler
) {

    val authorizeRequest = AuthRequestFactory.buildAuthorizeRequest(
        context = context, clientId = this.authLib.clientId,
        loginRequestData = loginRequestData,
        acr = AuthorizeConstants.ACR.LOGIN, display = AuthorizeConstants.DISPLAY.NATIVEVIEW
    ).setRequiredService(
        requiredService
    )

    exceptionHandler.apply {
        requestUri = "/oidc/v20/tidBiz"
        authorizeRequestBuilder = authorizeRequest
    }

    val tidBizUrl = AuthRequestFactory.buildRequestUrl(
        url = "/oidc/v20/tidBiz",
        requestParams = authorizeRequest.hashMap
    )

    SdkMonitor.d("tidBiz URL : $tidBizUrl")

    this.openUrl(context,tidBizUrl)
}
