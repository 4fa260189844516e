/*
 * Exposes methods that the page calls from JavaScript. Most of them map to one WebViewResultType
 * and pass the raw string, or null, to host.postResult. postMessage, checkTokenResult and
 * sendResult only log. openTask skips the dispatcher and calls handleSubWebView on the host
 * activity's WebView.
 */
package com.skt.tid.view.webview

import android.webkit.JavascriptInterface
import com.skt.tid.utils.SdkMonitor
import com.skt.tid.utils.extension.urlDecode

/**
 * WebView JavaScript 브릿지.
 *
 * JS 콜백을 [WebViewResultDispatcher] 를 통해 호스트 Activity 로 전달한다.
 */
class WebViewJsBridge internal constructor(val host: WebViewResultDispatcher) {

    @JavascriptInterface
    fun postMessage(param: String?) {
        // Only logged; nothing reaches the app.
        SdkMonitor.d("Message : $param")
    }

    @JavascriptInterface
    fun loginResult(jsonData: String?) {
        SdkMonitor.d(jsonData)
        // Raw login data is forwarded; deliverResult applies the error=1500 and fallback routing.
        host.postResult(WebViewResultType.WEBVIEW_MAIN_LOGIN_RESULT, jsonData)
    }

    @JavascriptInterface
    fun closeWebView() {
        SdkMonitor.d("closeWebView")
        // Posts a close with null data.
        host.postResult(WebViewResultType.WEBVIEW_MAIN_CLOSE, null)
    }

    @JavascriptInterface
    fun checkTokenResult(param: String?) {
        SdkMonitor.d(param)
    }

    @JavascriptInterface
    fun openPopup(url: String?) {
        SdkMonitor.d("url=$url")
        // The URL is forwarded as received.
        host.postResult(WebViewResultType.WEBVIEW_POPUP_OPEN, url)
    }

    @JavascriptInterface
    fun closePopup() {
        SdkMonitor.d("closePopup")
        host.postResult(WebViewResultType.WEBVIEW_POPUP_CLOSE, null)
    }

    @JavascriptInterface
    fun popupResult(jsonData: String?) {
        SdkMonitor.d("popup result = $jsonData")
        host.postResult(WebViewResultType.WEBVIEW_POPUP_RESULT, jsonData)
    }

    @JavascriptInterface
    fun sendResult(param: String?) {
        SdkMonitor.d("sendResult : $param")
    }

    @JavascriptInterface
    fun openTask(taskType: String, result: String) {
        SdkMonitor.d("openTask")
        // The result is decoded before the sub-WebView handles it; the raw task type passes
        // through unchanged.
        val normalizedResult = result.urlDecode()

        // Skips postResult, so none of the deliverResult routing or isResultSent applies.
        host.activity.binding.webView.handleSubWebView(
            host.activity, taskType, normalizedResult
        )
    }

    @JavascriptInterface
    fun openBrowser(url: String?) {
        SdkMonitor.d("openBrowser url=$url")
        // The URL is forwarded unchanged for the host to act on.
        host.postResult(WebViewResultType.WEBVIEW_OPEN_BROWSER, url)
    }

    @JavascriptInterface
    fun openDialogPopup(result: String?) {
        SdkMonitor.d("openDialogPopup::result=$result")
        host.postResult(WebViewResultType.WEBVIEW_DIALOG_POPUP_OPEN, result)
    }

    @JavascriptInterface
    fun requestPersonInfo(result: String?) {
        SdkMonitor.d("requestPersonInfo::result=$result")
        host.postResult(WebViewResultType.WEBVIEW_REQUEST_PERSON_INFO, result)
    }

    // 미사용
    @JavascriptInterface
    fun getHtml(html: String?) {
        // do nothing
    }

    /**
     * AppView JS 에러 핸들러.
     * - `historyBack is not defined` 포함 시 [com.skt.tid.view.webview.WebViewResultType.WEBVIEW_HISTORY_BACK_NOT_DEFINED] 전달.
     */
    @JavascriptInterface
    fun onError(result: String?) {
        SdkMonitor.d("onError::result=$result")
        // Only this message is forwarded; every other error is just logged.
        if (result?.contains("historyBack is not defined") == true) {
            host.postResult(WebViewResultType.WEBVIEW_HISTORY_BACK_NOT_DEFINED, result)
        }
    }
}
