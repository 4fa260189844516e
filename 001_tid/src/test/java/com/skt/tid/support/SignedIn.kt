/*
 * Puts a test into a signed-in state through the SDK's own WebView login, using nextStarted,
 * signIn and awaitUntil from the support helpers.
 */
package com.skt.tid.support

import android.app.Application
import com.skt.tid.TidAuthLib
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.TidAuthInfo
import com.skt.tid.view.AuthInfoResult
import com.skt.tid.view.webview.TidAuthWebViewActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The SDK's WebView screen, opened with the intent the SDK started. */
fun openedWebView(app: Application): TidAuthWebViewActivity {
    val intent = nextStarted(app)
    // Fails with the started intent in the message when the SDK started anything other than the
    // WebView screen.
    check(intent.component?.className == TidAuthWebViewActivity::class.java.name) { "started $intent" }
    return Robolectric.buildActivity(TidAuthWebViewActivity::class.java, intent).setup().get()
}

/** Logs in through the SDK's WebView screen, doing the browser's part at the stand-in. */
fun signedIn(app: Application, clientId: String = "CLIENT01"): TidAuthInfo {
    // initSDK runs on every call so a test can sign in as another client; freshApp in setUp has
    // already cleared earlier state.
    installSystemWebView(app)
    TidAuthLib.initSDK(app, clientId)
    var info: TidAuthInfo? = null
    var failure: ErrorResponse? = null
    TidAuthLib.getInstance(app).login(null, object : AuthInfoResult {
        override fun onResponse(authInfo: TidAuthInfo) { info = authInfo }
        override fun onFailure(error: ErrorResponse) { failure = error }
    })
    val screen = openedWebView(app)
    screen.binding.webView.handleScheme(signIn(screen.intent.getStringExtra("INTENT_LOAD_URL")!!))
    awaitUntil { info != null || failure != null }
    // Throws with the error code when login fails, so a test that needs a token stops here.
    return checkNotNull(info) { "login failed: ${failure?.errorCode}" }
}
