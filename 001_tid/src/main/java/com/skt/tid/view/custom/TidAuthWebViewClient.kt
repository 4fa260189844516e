/*
 * Routes WebView navigations for the auth view: non-network URLs go to handleScheme, while network
 * URLs are stored in lastUrl and start one shared timeout coroutine. The timer is cancelled when a
 * page finishes or any load error arrives. If it fires first, loading stops and no_connection is
 * reported. Errors reach the listeners only when they concern the URL held in lastUrl.
 */
package com.skt.tid.view.custom

import android.os.Build
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.skt.tid.network.RequestExecutor
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class TidAuthWebViewClient(
    private val authWebView: TidAuthWebView
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        view ?: return super.shouldOverrideUrlLoading(view, request)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val url = request?.url.toString()
            // Any URL that is not http or https, such as an app scheme, goes to handleScheme and
            // is consumed, so the WebView never tries to load it.
            if (!URLUtil.isNetworkUrl(url)) {
                authWebView.handleScheme(url)
                return true
            }

            // The lock makes check-then-launch atomic, so redirects that arrive while a timer is
            // active reuse it and the deadline counts from the first navigation.
            synchronized(this) {
                if (authWebView.job == null || authWebView.job?.isActive == false) {
                    authWebView.job = authWebView.scope.launch {
                        // If neither onPageFinished nor an error callback has cancelled the job
                        // within RequestExecutor.timeoutMillis, the load is treated as failed.
                        delay(RequestExecutor.timeoutMillis.toDuration(DurationUnit.MILLISECONDS))
                        view.stopLoading()
                        authWebView.urlLoadListener?.onNetworkError("no_connection")
                    }
                }
            }
            authWebView.lastUrl = url
        }
        return super.shouldOverrideUrlLoading(view, request)
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        url ?: return false
        view ?: return false

        // This overload acts only below N and the request overload only from N, so a navigation is
        // never recorded or timed twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (!URLUtil.isNetworkUrl(url)) {
                authWebView.handleScheme(url)
                return true
            }

            synchronized(this) {
                if (authWebView.job == null || authWebView.job?.isActive == false) {
                    authWebView.job = authWebView.scope.launch {
                        delay(RequestExecutor.timeoutMillis.toDuration(DurationUnit.MILLISECONDS))
                        view.stopLoading()
                        authWebView.urlLoadListener?.onNetworkError("no_connection")
                    }
                }
            }
            authWebView.lastUrl = url
        }
        return false
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)

        // The timer is cancelled for any failing request, sub-resources included, before deciding
        // whether to report.
        authWebView.job?.cancel()
        authWebView.job = null

        val url = request?.url.toString()
        val urlLoadListener = authWebView.urlLoadListener
        // Example: if only an image on the lastUrl page fails, the when returns early and nothing
        // is reported; if the page itself fails, the code is no_connection or no_response
        // depending on isConnected.
        val errorCode = when {
            authWebView.lastUrl != url -> return
            urlLoadListener == null -> return
            !authWebView.isConnected() -> "no_connection"
            else -> "no_response"
        }
        urlLoadListener.onNetworkError(errorCode)
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        super.onReceivedHttpError(view, request, errorResponse)

        authWebView.job?.cancel()
        authWebView.job = null

        val errorCode = errorResponse?.statusCode
        val url = request?.url.toString()
        val serverErrorListener = authWebView.serverErrorListener
        // Only 4xx and 5xx for lastUrl reach the listener: a 503 on the page is passed on, while a
        // 404 for a script on it is dropped.
        if (errorCode == null ||
            errorCode !in 400..599 ||
            authWebView.lastUrl != url ||
            serverErrorListener == null
        ) return
        serverErrorListener.onServerError(errorCode)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        authWebView.job?.cancel()
        authWebView.job = null
    }
}
