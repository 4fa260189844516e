/*
 * Sends a GET to the v20 authorize endpoint with the builder's headers and parameters, then passes
 * the raw response text to the callback.
 */
package com.skt.tid.network

import com.skt.tid.network.builder.AuthorizeRequestBuilder

internal suspend fun AuthRepository.requestAuthorizeLoginByProvider(
    builder: AuthorizeRequestBuilder,
    callBack: LoginResultCallBack<String?>
) {
    try {
        val requestParams = RequestParams("${AuthRepository.apiUrl}/oidc/v20/authorize")
        requestParams.method = "GET"
        requestParams.headers = builder.getHeaderMap()
        requestParams.queryParams = builder.hashMap
        val networkResponse = RequestParams.executeOnIo(requestParams)
        callBack.onResponse(networkResponse, networkResponse.response)
    } catch (e: Exception) {
        // Any exception from building or running the request is turned into an error for
        // onFailure.
        callBack.onFailure(parseError(e))
    }
}
