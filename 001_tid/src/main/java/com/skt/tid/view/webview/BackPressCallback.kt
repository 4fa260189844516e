package com.skt.tid.view.webview

import androidx.activity.OnBackPressedCallback

/**
 * Back 버튼 콜백 — WebView 에 historyBack() 실행을 요청한다.
 */
class BackPressCallback(private val activity: TidAuthWebViewActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        activity.binding.webView.loadUrl("javascript:historyBack();")
    }
}
