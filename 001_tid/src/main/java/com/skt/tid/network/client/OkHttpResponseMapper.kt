/*
 * Converts an OkHttp Response into the app's NetworkResponse, carrying the status code, the body
 * text, each header with all its values, and the caller's tag.
 */
package com.skt.tid.network.client

import com.skt.tid.network.response.NetworkResponse
import com.skt.tid.utils.Debug
import java.net.HttpURLConnection
import okhttp3.Headers
import okhttp3.Response

object OkHttpResponseMapper {

    private fun toHeaderFields(headers: Headers): Map<String, List<String>?> {
        val map = mutableMapOf<String, List<String>?>()
        for (name in OkHttpCompat.headerNames(headers)) {
            // Every value of a repeated header is kept under its name.
            map[name] = OkHttpCompat.headerValues(headers, name).toMutableList()
        }
        return map
    }

    fun toNetworkResponse(okHttpResponse: Response, method: String?, tag: Any?): NetworkResponse {
        val code = OkHttpCompat.responseCode(okHttpResponse)
        // Because the shared client does not follow redirects, a 302 puts its Location header
        // where the body would be. Other codes read and close the body, and give an empty string
        // when there is none.
        var bodyString: String = if (code == HttpURLConnection.HTTP_MOVED_TEMP) {
            okHttpResponse.header("Location") ?: ""
        } else {
            OkHttpCompat.responseBody(okHttpResponse)?.use { it.string() } ?: ""
        }

        Debug.i("Http ResponseCode : " + code + " [" + method + "] Response : " + bodyString)

        val networkResponse = NetworkResponse(code, "")
        networkResponse.response = bodyString
        val headersMap = toHeaderFields(OkHttpCompat.responseHeaders(okHttpResponse))
        networkResponse.headers = headersMap

        networkResponse.tag = tag

        return networkResponse
    }
}
