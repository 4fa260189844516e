/*
 * Bridges page JavaScript to the app: every method here can be called from script in the WebView,
 * and most log the argument and forward it to the handler's postResult with a result type, leaving
 * the handler to decide what happens. postMessage, checkTokenResult and sendResult only log, and
 * getHtml does nothing. openTask instead opens a sub web view through the handler's activity.
 * JavascriptInterface calls run on a WebView background thread, not the main thread.
 */
package com.skt.tid.view.webview

import android.webkit.JavascriptInterface
import com.skt.tid.utils.Debug
import com.skt.tid.utils.extension.urlDecode

public class WebAppInterface(private val host: WebViewActionHandler) {

    @JavascriptInterface
    fun postMessage(message: String?) {
        Debug.d("Message : $message")
    }

    @JavascriptInterface
    fun loginResult(result: String?) {
        Debug.d(result)
        host.postResult(WebViewResultType.WEBVIEW_MAIN_LOGIN_RESULT, result)
    }

    @JavascriptInterface
    fun closeWebView() {
        Debug.d("closeWebView")
        host.postResult(WebViewResultType.WEBVIEW_MAIN_CLOSE, null)
    }

    @JavascriptInterface
    fun checkTokenResult(result: String?) {
        Debug.d(result)
    }

    @JavascriptInterface
    fun openPopup(url: String?) {
        Debug.d("url=$url")
        host.postResult(WebViewResultType.WEBVIEW_POPUP_OPEN, url)
    }

    @JavascriptInterface
    fun closePopup() {
        Debug.d("closePopup")
        host.postResult(WebViewResultType.WEBVIEW_POPUP_CLOSE, null)
    }

    @JavascriptInterface
    fun popupResult(result: String?) {
        Debug.d("popup result = $result")
        host.postResult(WebViewResultType.WEBVIEW_POPUP_RESULT, result)
    }

    @JavascriptInterface
    fun sendResult(result: String?) {
        Debug.d("sendResult : $result")
    }

    @JavascriptInterface
    fun openTask(taskType: String, result: String) {
        Debug.d("openTask")
        // Inside with(host), activity resolves to host.activity; the result is URL-decoded before
        // it goes to handleSubWebView with the task type.
        with(host) {
            activity.binding.webView.handleSubWebView(
                activity,
                taskType,
                result.urlDecode()
            )
        }
    }

    @JavascriptInterface
    fun openBrowser(url: String?) {
        Debug.d("openBrowser url=$url")
        host.postResult(WebViewResultType.WEBVIEW_OPEN_BROWSER, url)
    }

    @JavascriptInterface
    fun openDialogPopup(result: String?) {
        Debug.d("openDialogPopup::result=$result")
        host.postResult(WebViewResultType.WEBVIEW_DIALOG_POPUP_OPEN, result)
    }

    @JavascriptInterface
    fun requestPersonInfo(result: String?) {
        Debug.d("requestPersonInfo::result=$result")
        host.postResult(WebViewResultType.WEBVIEW_REQUEST_PERSON_INFO, result)
    }

    @JavascriptInterface
    fun getHtml(html: String?) = Unit

    @JavascriptInterface
    fun onError(result: String?) {
        Debug.d("onError::result=$result")
        // Only errors containing this phrase are forwarded; with the safe call and == true, a null
        // result counts as no match, so it and other errors are only logged.
        if (result?.contains("historyBack is not defined") == true) {
            host.postResult(WebViewResultType.WEBVIEW_HISTORY_BACK_NOT_DEFINED, result)
        }
    }
}
