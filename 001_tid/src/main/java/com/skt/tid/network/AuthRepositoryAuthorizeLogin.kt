/*
 * Sends the authorize request from AuthorizeRequestBuilder as a GET to the fixed OIDC authorize
 * path, using the builder's headers and query map. The raw response reaches the callback, and
 * exceptions become an ErrorResponse through parseError.
 */
package com.skt.tid.network

import com.skt.tid.network.builder.AuthorizeRequestBuilder
import java.util.concurrent.CancellationException

internal suspend fun AuthRepository.runAuthorizeLoginByProvider(authorizeConfig: AuthorizeRequestBuilder,
                                                                    callBack: LoginResultCallBack<String>) {
    runCatching {
        val request =
            HttpRequest(AuthRepository.apiUrl + "/oidc/v20/authorize")
        request.httpMethod = "GET"
        request.headers = authorizeConfig.header
        request.queryParams = authorizeConfig.hashMap
        val result = request.executeOnIo()
        // The body is passed unparsed, so the callback is typed with String.
        callBack.onResponse(result, result.response)
    }.onFailure { throwable ->
        // Cancellation is rethrown; only Exceptions are reported, other Throwables are dropped
        if (throwable is CancellationException) throw throwable
        (throwable as? Exception)?.let { callBack.onFailure(parseError(it)) }
    }
}
