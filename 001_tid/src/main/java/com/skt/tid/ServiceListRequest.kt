/*
 * Requests the services of a given type for the stored login, then opens the returned location in
 * a web view. Without a stored access token, webResult fails with NO_TOKEN and no request is sent.
 * A GET to /oidc/v20/services carries the query parameters, and AppToWebResourceCallback handles
 * the reply.
 */
package com.skt.tid

import android.content.Context
import com.skt.tid.constants.AuthorizeConstants
import com.skt.tid.model.TokenMigrator
import com.skt.tid.network.ResourceLauncher
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.utils.extension.buildRedirectUri
import com.skt.tid.view.WebResult

internal fun serviceListRequest(
    context: Context,
    authLib: TidAuthLib,
    webResult: WebResult,
    serviceType: String,
    extraQueryParams: Map<String, String>?
) {
    val accessToken = TokenMigrator.loadToken(context)?.accessToken ?: run {
        authLib.coreDelegate.notifyFailure(ErrorResponse.Code.NO_TOKEN.errorResponse, webResult)
        return
    }
    val callbackUrl = context.buildRedirectUri("/resource")

    val defaultParams = mapOf(
        "client_id" to authLib.clientId,
        "callback_url" to callbackUrl,
        "service_type" to serviceType,
        "display" to AuthorizeConstants.DISPLAY.NATIVEVIEW.type,
        "device_info" to authLib.deviceInfo?.toJson().toString(),
    )
    // Extra parameters come second in the map sum, so an extra client_id, for example, replaces
    // the default value.
    val params = defaultParams + (extraQueryParams ?: emptyMap())

    authLib.httpRequest.launchForResource(
        context,
        AppToWebResourceCallback(authLib, webResult, context, accessToken),
        ResourceLauncher.appendQueryParams("/oidc/v20/services", params),
        "GET",
        null,
    )
}
