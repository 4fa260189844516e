package com.skt.tid.support

import android.app.Application
import com.skt.tid.TidAuthLib
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.TidAuthInfo
import com.skt.tid.view.AuthInfoResult
import com.skt.tid.view.webview.TidAuthWebViewActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Logs in through the SDK's WebView screen, doing the browser's part at the stand-in. */
fun signedIn(app: Application, clientId: String = "CLIENT01"): TidAuthInfo {
    installSystemWebView(app)
    TidAuthLib.initSDK(app, clientId)
    var info: TidAuthInfo? = null
    var failure: ErrorResponse? = null
    TidAuthLib.getInstance(app).login(null, object : AuthInfoResult {
        override fun onResponse(authInfo: TidAuthInfo) { info = authInfo }
        override fun onFailure(error: ErrorResponse) { failure = error }
    })
    var intent: android.content.Intent? = null
    awaitUntil { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
    val screen = Robolectric.buildActivity(TidAuthWebViewActivity::class.java, intent).setup().get()
    screen.binding.webView.handleScheme(signIn(intent!!.getStringExtra("INTENT_LOAD_URL")!!))
    awaitUntil { info != null || failure != null }
    return checkNotNull(info) { "login failed: ${failure?.errorCode}" }
}
