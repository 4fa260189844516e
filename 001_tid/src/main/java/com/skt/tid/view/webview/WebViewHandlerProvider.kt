/*
 * Each call builds a new WebViewHandler wrapping an action handler for this activity.
 */
package com.skt.tid.view.webview

class WebViewHandlerProvider(private val activity: TidAuthWebViewActivity) : () -> Any {

    override fun invoke(): Any = WebViewHandler(WebViewActionHandler(activity))
}
