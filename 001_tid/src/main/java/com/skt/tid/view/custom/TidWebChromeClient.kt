package com.skt.tid.view.custom

import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * 페이지가 여는 새 창은 임시 WebView 로 받아, 그 URL 을 TidWebViewClient 가 Custom Tab 이나 외부
 * 브라우저로 넘긴다. 페이지가 창을 닫으면 화면에 알린다.
 */
internal class TidWebChromeClient(private val authWebView: TidAuthWebView) : WebChromeClient() {

    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
        transport.webView = WebView(authWebView.context).apply { webViewClient = TidWebViewClient(authWebView) }
        resultMsg.sendToTarget()
        return true
    }

    override fun onCloseWindow(window: WebView?) {
        super.onCloseWindow(window)
        authWebView.urlLoadListener?.onCloseWindow()
    }
}
