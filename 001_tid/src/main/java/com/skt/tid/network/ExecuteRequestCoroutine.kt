/*
 * Runs one request built from RequestParams through RequestExecutor, creating the shared
 * RequestExecutor instance first if none exists, and turns any thrown exception into an
 * HTTP_IO_EXCEPTION response that carries the message.
 */
package com.skt.tid.network

import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.NetworkResponse
import com.skt.tid.utils.Debug

internal class ExecuteRequestCoroutine(private val request: RequestParams) {
    suspend fun execute(): NetworkResponse {
        try {
            // Double-checked locking on RequestExecutor.lock lets only one instance be created
            // when several callers race here.
            if (RequestExecutor.instance == null) {
                synchronized(RequestExecutor.lock) {
                    if (RequestExecutor.instance == null) {
                        RequestExecutor.instance = RequestExecutor()
                    }
                }
            }
            // Only spaces are percent-encoded; other characters in query values pass through as
            // built.
            val callUrl = request.buildUrl().replace(" ", "%20")
            return RequestExecutor.executeOkHttpRequest(
                callUrl,
                request.method,
                request.headers,
                request.body
            )
        } catch (e: Exception) {
            Debug.e("executeRequest error: ${e.message}")
            return NetworkResponse(ErrorResponse.Code.HTTP_IO_EXCEPTION.code, "").apply {
                response = e.message ?: ""
            }
        }
    }
}
