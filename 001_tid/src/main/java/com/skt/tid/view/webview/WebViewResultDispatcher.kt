/*
 * Routes results posted through the web view's JavaScript bridge to the owning
 * TidAuthWebViewActivity on the UI thread. An open-browser result starts an ACTION_VIEW intent. A
 * close-browser result steps back through web history, or reports a user cancel when there is
 * none. Every other type goes to the activity's deliverResult.
 */
package com.skt.tid.view.webview

import android.content.Intent
import android.net.Uri
import com.skt.tid.TidAuthLib
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.utils.SdkMonitor
import com.skt.tid.view.vo.WebProcessResult
import com.skt.tid.view.webview.WebViewResultType.WEBVIEW_OPEN_BROWSER
import com.skt.tid.view.webview.WebViewResultType.WEBVIEW_HISTORY_BACK_NOT_DEFINED
import com.skt.tid.view.webview.WebViewResultType.WEBVIEW_MAIN_CLOSE
import java.util.concurrent.CancellationException

class WebViewResultDispatcher(internal val activity: TidAuthWebViewActivity) {

    fun postResult(type: WebViewResultType, result: String?) {
        SdkMonitor.d(">>Type : $type, result : $result")
        // runOnUiThread lets callers post from any thread, while the activity and WebView are only
        // touched on the main thread.
        activity.runOnUiThread {
            when (type) {
                WEBVIEW_OPEN_BROWSER -> runCatching {
                    activity.startActivity(Intent(Intent.ACTION_VIEW,
                        result?.let {
                            // A null result gives a null data Uri, and any failure to start the
                            // activity is caught by runCatching and reported instead of thrown.
                            Uri.parse(it)
                        })
                    )
                }.onFailure { t ->
                    if (t is CancellationException) throw t
                    activity.deliverResult(type, t.message, true)
                }
                WEBVIEW_HISTORY_BACK_NOT_DEFINED -> {
                    // Navigate back inside the web view; with no history left, report a user cancel
                    if (activity.binding.webView.canGoBack())
                        activity.binding.webView.goBack()
                    else{
                        // The cancel result is a query string built from the USER_CANCEL code and
                        // message.
                        val webProcessResult = WebProcessResult(WEBVIEW_MAIN_CLOSE, "error=${ErrorResponse.Code.USER_CANCEL.code}&error_description=${ErrorResponse.Code.USER_CANCEL.message}")
                        // isResultSent is set before finish(), and the delegate is called only
                        // after finishing; with no delegate set, nothing is reported.
                        activity.isResultSent = true
                        activity.finish()
                        TidAuthLib.getInstance(activity).callbackDelegate.presentWebInterfaceResult?.onResult(webProcessResult)
                    }
                }
                else -> activity.deliverResult(type, result, true)
            }
        }
    }
}
