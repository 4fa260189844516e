/*
 * Performs the blocking HTTP call: OkHttpRequestFactory builds the request, the shared
 * NetworkClient.okHttpClient executes it, and OkHttpResponseMapper maps it into a NetworkResponse.
 * The companion holds the lock and the lazily created instance that ExecuteRequestCoroutine sets
 * up before each call. executeOkHttpRequest itself is static and does not read that instance.
 */
package com.skt.tid.network

import com.skt.tid.network.client.NetworkClient
import com.skt.tid.network.client.OkHttpRequestFactory
import com.skt.tid.network.client.OkHttpResponseMapper
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.NetworkResponse
import com.skt.tid.utils.Debug

internal class RequestExecutor {
    companion object {
        @JvmStatic
        val lock = NetworkHelper()
        @Volatile
        var instance: RequestExecutor? = null
        var timeoutMillis: Int = 10 * 1000

        @JvmStatic
        fun executeOkHttpRequest(
            callUrl: String,
            method: String?,
            headers: Map<String, String>?,
            body: String?
        ): NetworkResponse {
            return try {
                Debug.d("call url:$callUrl")
                headers?.let { Debug.d("headers:[$it]") }
                body?.let { Debug.d("body:[$it]") }

                val request = OkHttpRequestFactory.build(callUrl, method, headers, body)
                // use closes the response after mapping, even if the mapper throws.
                NetworkClient.okHttpClient.newCall(request).execute().use { response ->
                    OkHttpResponseMapper.toNetworkResponse(response, method, null)
                }
            } catch (t: Throwable) {
                // Any Throwable, not just I/O errors, becomes an HTTP_IO_EXCEPTION response whose
                // body holds the message and whose tag is null.
                Debug.e("executeOkHttpRequest error: ${t.message}")
                NetworkResponse(ErrorResponse.Code.HTTP_IO_EXCEPTION.code, "").apply {
                    response = t.message ?: ""
                    tag = null
                }
            }
        }
    }
}
