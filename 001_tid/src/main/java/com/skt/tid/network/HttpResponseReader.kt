/*
 * Turns an HttpURLConnection into a NetworkResponse. It reads the status code and body,
 * disconnects, and copies code, body and header fields into the result. Any exception while
 * reading, including a failed connect, becomes an HTTP_IO_EXCEPTION response instead of being
 * thrown. One shared instance is created lazily, and timeoutMillis is what HttpRequest applies to
 * connect and read timeouts.
 */
package com.skt.tid.network

import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.NetworkResponse
import com.skt.tid.utils.SdkMonitor
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection

class HttpResponseReader {

    fun readResponse(httpURLConnection: HttpURLConnection): NetworkResponse {
        return runCatching {
            val responseCode = httpURLConnection.responseCode
            // For a 302 the body is the Location header, which may be null and then becomes an
            // empty string below.
            val responseBody: String? = if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                httpURLConnection.getHeaderField("Location")
            } else {
                val sb = StringBuilder()
                // errorStream is used when the server sent an error body, otherwise inputStream,
                // so one loop reads both.
                val responseStream = httpURLConnection.errorStream ?: httpURLConnection.inputStream
                val br = BufferedReader(InputStreamReader(responseStream))
                try {
                    do {
                        // Lines are concatenated with their line breaks removed.
                        val appended = br.readLine()?.let { sb.append(it) }
                    } while (appended != null)
                    sb.toString()
                } finally {
                    responseStream.close()
                    br.close()
                }
            }
            SdkMonitor.i("Http ResponseCode : $responseCode [${httpURLConnection.requestMethod}] Response : $responseBody")
            httpURLConnection.disconnect()
            NetworkResponse(responseCode, "").apply {
                response = responseBody ?: ""
                headers = httpURLConnection.headerFields
                tag = null
            }
        }.getOrElse { e ->
            SdkMonitor.e("callHttpRequest error: ${e.message}")
            NetworkResponse(
                ErrorResponse.Code.HTTP_IO_EXCEPTION.code, ""
            ).apply {
                response = e.message ?: ""
                tag = null
            }
        }
    }

    companion object {
        @Volatile
        private var instance: HttpResponseReader? = null

        var timeoutMillis = 10 * 1000

        fun getInstance(): HttpResponseReader =
            instance ?: synchronized(this) {
                instance ?: HttpResponseReader().also { instance = it }
            }
    }
}
