/*
 * Each call builds a fresh JavaScript bridge wired to a new result dispatcher.
 */
package com.skt.tid.view.webview

class WebViewProcessorFactory(val activity: TidAuthWebViewActivity): () -> Any {

    override fun invoke(): Any = WebViewJsBridge(WebViewResultDispatcher(activity))
}
