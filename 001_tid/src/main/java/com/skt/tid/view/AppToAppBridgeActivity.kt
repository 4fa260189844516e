/*
 * Receives deep-link intents that return from an app-to-app or web login and routes them by URI
 * host. Both launch paths funnel into handleIntent, which closes this screen first and then either
 * reports a decoded result to the shared callback delegate or forwards the intent to the custom
 * tab screen. The activity never shows its own content.
 */
package com.skt.tid.view

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.skt.tid.TidAuthLib
import com.skt.tid.utils.SchemePath
import com.skt.tid.utils.SdkMonitor
import com.skt.tid.utils.extension.urlDecode
import com.skt.tid.view.customtab.TidCustomTabActivity
import com.skt.tid.view.vo.WebProcessResult
import com.skt.tid.view.webview.WebViewResultType

class AppToAppBridgeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        SdkMonitor.d("onNewIntent ::: $intent")
        // Replaces the stored intent so that handleIntent and the later reads of this.intent all
        // see the new URI and extras, not the one from the first launch.
        setIntent(intent)
        handleIntent(this.intent)
    }

    private fun handleIntent(intent: Intent?) {
        // finish() only schedules the close, so the rest of this method still runs. The activity
        // is gone as soon as the intent has been routed.
        this.finish()
        SdkMonitor.d("handlerIntent ::: $intent")
        SdkMonitor.d("${intent?.data?.let { "handlerIntent data ::::: $it" } ?: "Intent is Null"}")

        intent?.data?.let {
            val host = it.host
            SdkMonitor.d(">>> App To App Result : ${intent.data}")
            when (host) {
                // 웹-앱투앱 로그인 콜백
                SchemePath.getInstance().loginResultPath -> {
                    // Prefers the "callback" query value. If that is missing or blank, the whole
                    // raw query string is used instead. For example, "?callback=a%3Db" yields
                    // "a%3Db", which urlDecode then turns into the result payload.
                    val resultUrl = it.getQueryParameter("callback")
                        .takeUnless { callback -> callback.isNullOrBlank() } ?: it.query
                    val decoded = resultUrl.urlDecode()
                    val result = WebProcessResult(WebViewResultType.WEBVIEW_MAIN_APP_TO_APP_LOGIN_RESULT, decoded)
                    // Reports to the custom tab receiver. The web view receiver is tried only when
                    // that chain gives null, as it does when no custom tab receiver is registered.
                    TidAuthLib.getInstance(this).callbackDelegate.customTabInterfaceResult?.onResult(result)
                        ?: TidAuthLib.getInstance(this).callbackDelegate.webViewInterfaceResult?.onResult(result)
                }
                SchemePath.getInstance().loginAppViewPath,
                SchemePath.getInstance().loginCallbackPath,
                SchemePath.getInstance().loginNativeViewPathOld,
                SchemePath.getInstance().loginNativeViewPath-> {
                    // 네이티브 웹뷰 로그인 타입
                    if (this@AppToAppBridgeActivity.intent.extras != null) {
                        // With extras present, the same data and extras are handed on to the
                        // custom tab screen. CLEAR_TOP plus SINGLE_TOP lets an existing instance
                        // take them through onNewIntent rather than stacking a new copy.
                        val callback = Intent(this, TidCustomTabActivity::class.java)

                        callback.data = this@AppToAppBridgeActivity.intent.data

                        this@AppToAppBridgeActivity.intent.extras?.let {
                            callback.putExtras(it)
                        }

                        callback.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivity(callback)
                        return
                    } else {
                        // Without extras, the full decoded URI goes to the custom tab receiver
                        // only. Hosts that match no branch are ignored.
                        val decoded = this@AppToAppBridgeActivity.intent.data.toString().urlDecode()
                        TidAuthLib.getInstance(this).callbackDelegate.customTabInterfaceResult?.onResult(
                            WebProcessResult(WebViewResultType.APPVIEW_MAIN_LOGIN_RESULT, decoded)
                        )
                    }
                }
            }
        }
    }
}
