/*
 * Starts an authenticated resource call on authLib.scopeIO after an initialization check. Inside
 * the coroutine it loads the stored token info and passes it, with the client id and the exception
 * handler, to AuthRepository.requestResource. That result goes to authLib.sendResult together with
 * the caller's callback. A helper also builds a path with a plain query string.
 */
package com.skt.tid.network

import android.content.Context
import com.skt.tid.TidAuthLib
import com.skt.tid.model.TokenStore
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.view.ResourceResult
import kotlinx.coroutines.launch

class ResourceRequester constructor(val authLib: TidAuthLib) {

    /*
     * Requests a protected resource on the IO scope and reports the outcome to [callback].
     * @Tag : launchForResource
     */
    fun requestResource(
        context: Context,
        callback: ResourceResult,
        uri: String,
        method: String,
        requestBody: String?,
        serverUrl: String = AuthRepository.apiUrl,
        forceRefresh: Boolean = false
    ) {
        // When initialization has failed, the callback gets the NO_CLIENT_ID error at once and no
        // coroutine is launched.
        if (authLib.isInitializationFailed(context)) return callback.onFailure(ErrorResponse.Code.NO_CLIENT_ID.getErrorResponse())

        // The same handler, built with the callback, is used for the launch context and passed
        // into the repository call.
        val exceptionHandler = authLib.getTidExceptionHandler(context, requestBy = "launchForResource", result = callback)

        authLib.scopeIO.launch(exceptionHandler.createCoroutineContext(null)) {
            // Token info is loaded inside the launched coroutine, not on the caller's thread.
            val tokenInfo = TokenStore.loadTokenInfo(context)
            authLib.sendResult(
                AuthRepository().requestResource(
                    context,
                    authLib.clientId,
                    uri,
                    tokenInfo,
                    method,
                    requestBody,
                    exceptionHandler,
                    forceRefresh = forceRefresh,
                    serverUrl = serverUrl
                ),
                callback,
                false
            )
        }
    }

    /**
     * Returns path unchanged for null or empty params; otherwise entries are joined as k=v with no
     * encoding, e.g. "/a" with {x=1, y=2} gives "/a?x=1&y=2".
     */
    fun buildUrlWithQuery(path: String, params: Map<String, String?>?): String {
        return if (params.isNullOrEmpty())
            path
        else
            "$path?" + params.entries.joinToString("&") { (k, v) ->
                "$k=$v"
            }
    }
}
