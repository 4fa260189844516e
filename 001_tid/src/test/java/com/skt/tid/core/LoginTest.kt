/*
 * Drives the SDK's login, join and tidBiz flows end to end under Robolectric. Each test calls a
 * TidAuthLib entry point and opens the screen from the intent the SDK started. It then signs in at
 * the test auth server with the URL that screen was asked to load, and feeds the returned redirect
 * to the WebView's scheme handler. awaitUntil pumps the main looper until the callback fires,
 * since the token exchange runs on background threads. setUp must run before each test so the SDK
 * starts from cleared state, with a system WebView package installed and the client CLIENT01.
 */
package com.skt.tid.core

import android.app.Application
import com.skt.tid.TidAuthLib
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.TidAuthInfo
import com.skt.tid.support.TestHost
import com.skt.tid.support.awaitUntil
import com.skt.tid.support.nextStarted
import com.skt.tid.support.openedWebView
import com.skt.tid.support.installCustomTabBrowser
import com.skt.tid.support.installSystemWebView
import com.skt.tid.support.freshApp
import com.skt.tid.support.signIn
import com.skt.tid.view.AuthInfoResult
import com.skt.tid.view.webview.TidAuthWebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var app: Application

    /**
     * Records whichever AuthInfoResult callback fires; done becomes true after either one, and the
     * tests read info or error only after waiting on it.
     */
    private class Result : AuthInfoResult {
        var info: TidAuthInfo? = null
        var error: ErrorResponse? = null
        override fun onResponse(authInfo: TidAuthInfo) { info = authInfo }
        override fun onFailure(error: ErrorResponse) { this.error = error }
        val done get() = info != null || error != null
    }

    @Before
    fun setUp() {
        // freshApp clears the SDK's process-wide singletons, so a stored token or a pending flow
        // from an earlier test cannot leak into this one.
        app = freshApp()
        installSystemWebView(app)
        TidAuthLib.initSDK(app, "CLIENT01")
    }

    private fun openedWebView() = openedWebView(app)

    @Test
    fun loginInTheWebViewExchangesTheCodeForTokens() {
        val result = Result()
        TidAuthLib.getInstance(app).login(null, result)
        val screen = openedWebView()
        // INTENT_LOAD_URL is the extra holding the page the screen loads; signIn posts every query
        // parameter of it back to the server along with the credentials.
        val authorizeUrl = screen.intent.getStringExtra("INTENT_LOAD_URL")!!
        assertTrue(authorizeUrl.contains("/oidc/v20/authorize?"))
        // handleScheme gets the Location of the server's 302, as the WebView would on following
        // the redirect, and the SDK then exchanges the code for tokens.
        screen.binding.webView.handleScheme(signIn(authorizeUrl))
        awaitUntil { result.done }
        assertEquals(null, result.error)
        // 1000000001 is the sub returned for signIn's default account; the other tests in this
        // class check the same value.
        assertEquals("1000000001", result.info!!.sub)
        assertTrue(TidAuthLib.getInstance(app).hasToken())
        // the request params an error log carries hold the setters' encoding once
        assertTrue(com.skt.tid.network.builder.AuthorizeRequestBuilder("CLIENT01").setRedirectUri("app://tidauth/callback")
            .queryParams.contains("redirect_uri=app%3A%2F%2Ftidauth%2Fcallback"))
    }

    @Test
    fun joinRegistersANewUserAndSignsIn() {
        val result = Result()
        TidAuthLib.getInstance(app).join(null, result)
        val screen = openedWebView()
        val joinUrl = screen.intent.getStringExtra("INTENT_LOAD_URL")!!
        assertTrue(joinUrl.contains("/oidc/v20/join?"))
        // A different account from the default is used, and only a non-empty sub is checked
        // because a new registration's sub is not fixed here.
        screen.binding.webView.handleScheme(signIn(joinUrl, loginId = "newcomer", password = "pw-1"))
        awaitUntil { result.done }
        assertEquals(null, result.error)
        assertTrue(result.info!!.sub.isNotEmpty())
    }

    @Test
    fun tidBizAnswersTheIdTokenClaims() {
        var claims: Map<String, String>? = null
        TidAuthLib.getInstance(app).tidBiz("biz-service", object : com.skt.tid.view.WebResult {
            // The error branch stores the code under "error" so the wait below ends on failure
            // too, and the sub assertion then fails instead of timing out.
            override fun onResponse(extraResult: Map<String, String>?, error: ErrorResponse?) { claims = extraResult ?: mapOf("error" to error?.errorCode.toString()) }
        })
        val screen = openedWebView()
        val bizUrl = screen.intent.getStringExtra("INTENT_LOAD_URL")!!
        // required_service carries tidBiz's first argument into the page URL.
        assertTrue(bizUrl.contains("/oidc/v20/tidBiz?") && bizUrl.contains("required_service=biz-service"))
        screen.binding.webView.handleScheme(signIn(bizUrl))
        awaitUntil { claims != null }
        assertEquals("1000000001", claims!!["sub"])
        assertEquals("2000000001", claims!!["subs_id"])
        // a claim escaped as a surrogate pair reads as one character
        assertEquals("\uD83D\uDE00", com.skt.tid.network.IdTokenParser.parseIdTokenBytes("""{"name":"\ud83d\ude00"}""".toByteArray())["name"])
    }

    @Test
    fun errorRedirectCancelAndWrongVerifierReachOnFailure() {
        val lib = TidAuthLib.getInstance(app)
        val redirected = Result()
        lib.login(null, redirected)
        // The callback is tid<clientId>.<lowercased package>://tidauth/callback; an error query on
        // it reaches onFailure with error=4100 passed through as the errorCode.
        openedWebView().binding.webView.handleScheme("tidCLIENT01.${app.packageName.lowercase()}://tidauth/callback?error=4100&error_description=denied")
        awaitUntil { redirected.done }
        assertEquals("4100", redirected.error!!.errorCode)

        val cancelled = Result()
        lib.login(null, cancelled)
        // Closing the screen with a cancel, as the user would, reaches onFailure with USER_CANCEL.
        openedWebView().closeWithCancel(shouldCloseActivity = true)
        awaitUntil { cancelled.done }
        assertEquals(ErrorResponse.Code.USER_CANCEL.code.toString(), cancelled.error!!.errorCode)

        val tampered = Result()
        lib.login(null, tampered)
        val screen = openedWebView()
        // Replacing code_challenge makes the server bind the code to a challenge that the SDK's
        // stored verifier does not match, so the exchange fails with 4003 and no token is kept.
        val url = screen.intent.getStringExtra("INTENT_LOAD_URL")!!.replace(Regex("code_challenge=[^&]+"), "code_challenge=not-the-challenge")
        screen.binding.webView.handleScheme(signIn(url))
        awaitUntil { tampered.done }
        assertEquals("4003", tampered.error!!.errorCode)
        assertTrue(!lib.hasToken())
    }

    @Test
    fun aSecondFlowWhileOneRunsIsRefused() {
        val first = Result()
        val second = Result()
        TidAuthLib.getInstance(app).login(null, first)
        // No screen is opened for the first login, so it is still pending when the second starts,
        // and the second is refused with ERROR_PREVIOUS.
        TidAuthLib.getInstance(app).login(null, second)
        awaitUntil { second.done }
        assertEquals(ErrorResponse.Code.ERROR_PREVIOUS.code.toString(), second.error!!.errorCode)
    }

    @Test
    fun loginThroughACustomTabBrowserComesBackThroughTheRedirect() {
        // With a browser offering a Custom Tabs service installed, login starts
        // TidCustomTabActivity, which launches the browser package with the authorize URL.
        installCustomTabBrowser(app)
        val result = Result()
        TidAuthLib.getInstance(app).login(null, result)
        val trampoline = nextStarted(app)
        assertEquals(com.skt.tid.view.customtab.TidCustomTabActivity::class.java.name, trampoline.component!!.className)
        val tab = Robolectric.buildActivity(com.skt.tid.view.customtab.TidCustomTabActivity::class.java, trampoline).setup()
        val browser = shadowOf(tab.get()).nextStartedActivity
        assertEquals("com.android.chrome", browser.`package`)
        // the screen under the browser tab, destroyed to be recreated (the device turned), reports no close
        org.robolectric.util.ReflectionHelpers.setField(tab.get(), "mChangingConfigurations", true)
        // The destroy happens while configurations are changing; idling the looper lets any close
        // report run, and the login must still be pending afterwards.
        tab.pause().stop().destroy()
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        assertTrue(!result.done)
        // the browser signs in and follows the redirect into the app
        val redirect = signIn(browser.dataString!!)
        // AppToAppBridgeActivity opened with the redirect as ACTION_VIEW data hands the code back
        // to the login that is still running.
        Robolectric.buildActivity(com.skt.tid.view.AppToAppBridgeActivity::class.java,
            android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(redirect))).setup()
        awaitUntil { result.done }
        assertEquals(null, result.error)
        assertEquals("1000000001", result.info!!.sub)
    }
}
