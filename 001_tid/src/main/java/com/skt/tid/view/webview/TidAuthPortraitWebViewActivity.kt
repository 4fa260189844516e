package com.skt.tid.view.webview

/**
 * 세로 고정 WebView Activity.
 */
class TidAuthPortraitWebViewActivity : TidAuthWebViewActivity()
