/*
 * Sends one HTTP request with HttpURLConnection. The caller sets method, headers, body and
 * queryParams on the public fields and then calls execute. execute opens the connection on the IO
 * dispatcher and hands it to the shared HttpResponseReader. buildUrl merges queryParams into url,
 * and openConnection applies timeouts and headers and writes the body before the reader asks for
 * the response. Any failure other than cancellation becomes a NetworkResponse carrying the
 * HTTP_IO_EXCEPTION code and the exception message.
 */
package com.skt.tid.network

import android.net.TrafficStats
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.NetworkResponse
import com.skt.tid.utils.SdkMonitor
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class HttpRequest(val url: String) {
    var httpMethod: String? = null
    var headers: Map<String, String>? = null
    var body: String? = null
    var queryParams: Map<String, String?>? = null

    suspend fun execute(): NetworkResponse = coroutineScope {
        withContext(Dispatchers.IO) {
            // Tags this thread's socket traffic for TrafficStats; the finally block clears the tag
            // so the pooled IO thread does not keep it for later work.
            TrafficStats.setThreadStatsTag(2426659)
            try {
                runCatching {
                    HttpResponseReader.getInstance().readResponse(
                        openConnection(headers, body, httpMethod)
                    )
                }.getOrElse { e ->
                    // cancellation must propagate instead of becoming an error response
                    if (e is CancellationException) throw e
                    SdkMonitor.e("executeRequest error: ${e.message}")
                    NetworkResponse(
                        ErrorResponse.Code.HTTP_IO_EXCEPTION.code, ""
                    ).apply {
                        response = e.message ?: ""
                    }
                }
            } finally {
                TrafficStats.clearThreadStatsTag()
            }
        }
    }

    /** OkHttp(RequestExecutor) 로 IO 디스패처에서 실행한다. requestTimeout 이 적용된다. */
    suspend fun executeOnIo(): NetworkResponse = withContext(Dispatchers.IO) {
        RequestExecutor.executeOkHttpRequest(buildUrl().replace(" ", "%20"), httpMethod, headers, body)
    }

    companion object {
        suspend fun executeOnIo(request: HttpRequest): NetworkResponse = request.executeOnIo()
    }

    fun openConnection(
        headers: Map<String, String>?,
        body: String?,
        httpMethod: String?
    ): HttpURLConnection {
        // Spaces are the only characters escaped; the rest of the URL is used as built.
        val urlString = this.buildUrl().replace(" ", "%20")
        val requestUrl = URL(urlString)
        val httpConn = requestUrl.openConnection() as HttpURLConnection

        SdkMonitor.d("call url:$requestUrl")

        httpConn.requestMethod = httpMethod

        // Both timeouts come from the shared HttpResponseReader.timeoutMillis, 10 seconds unless
        // changed.
        httpConn.connectTimeout = HttpResponseReader.timeoutMillis
        httpConn.readTimeout = HttpResponseReader.timeoutMillis

        httpConn.doInput = true
        // Redirects are not followed, so a 302 reaches HttpResponseReader, which takes the
        // Location header as the body.
        httpConn.instanceFollowRedirects = false

        headers?.run {
            SdkMonitor.d("headers:[$headers]")
            for (key in headers.keys) {
                httpConn.addRequestProperty(key, headers[key])
            }
        }

        // The body is written only when non-null, as UTF-8 bytes from toByteArray, and the stream
        // is closed before the response is read.
        body?.run {
            SdkMonitor.d("body:[$body]")

            val outStream = httpConn.outputStream
            outStream.write(body.toByteArray())
            outStream.flush()
            outStream.close()
        }

        return httpConn
    }

    fun buildUrl(): String {
        val strBuilder = StringBuilder(this.url)
        // last() throws on an empty url, so url must not be empty.
        val lastChar = strBuilder.last()
        this.queryParams?.run {
            // Existing query strings get "&", others "?": "a?x=1" with {y=2} gives "a?x=1&y=2",
            // and "a" gives "a?y=2".
            if (this@HttpRequest.url.contains("?")) {
                strBuilder.append("&")
            } else if (lastChar.toString() != "?") {
                strBuilder.append("?")
            }

            for (key in this.keys) {
                strBuilder.append(key + "=" + this[key] + "&")
            }

            // Drops the "&" left after the last pair; with an empty map it removes the separator
            // just added, so the url comes back unchanged.
            strBuilder.deleteCharAt(strBuilder.length - 1)
        }

        return strBuilder.toString()
    }
}
