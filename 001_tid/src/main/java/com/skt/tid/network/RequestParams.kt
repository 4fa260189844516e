/*
 * Holds one request's URL, method, headers, body and query parameters, builds the final URL from
 * them, and offers executeOnIo to run the request off the caller's thread.
 */
package com.skt.tid.network

import com.skt.tid.network.response.NetworkResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope

internal class RequestParams(val url: String) {
    var method: String? = null
    var headers: Map<String, String>? = null
    var body: String? = null
    var queryParams: Map<String, String>? = null

    fun buildUrl(): String {
        val builder = StringBuilder()
        builder.append(url)
        // url must be non-empty, because last() throws on an empty string.
        val lastChar = url.last().toString()
        queryParams?.let {
            if (url.contains("?")) builder.append("&")
            else if (lastChar != "?") builder.append("?")
            for (key in it.keys) {
                builder.append("$key=${it[key]}&")
            }
            // Drops the trailing '&'; with an empty map this removes the separator just added,
            // leaving the url unchanged.
            builder.deleteCharAt(builder.length - 1)
        }
        return builder.toString()
    }

    companion object {
        @JvmStatic
        suspend fun executeOnIo(params: RequestParams): NetworkResponse {
            return coroutineScope { IoRequestCoroutine(Dispatchers.IO, params).run() }
        }
    }
}
