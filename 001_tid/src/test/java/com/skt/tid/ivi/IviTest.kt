/*
 * Covers the SDK's in-vehicle login, which initSDK's is_ivi_sdk option switches on and which is
 * reached through getExtInstance. A login first looks for a provider app. SignedInProvider answers
 * that app's login-state call, and CarScreen gives the calling activity a display. When the app is
 * present it is started with a provider.app URL and answers through AppToAppBridgeActivity with an
 * ivi.oidc return URI. Without it, or when it answers with error 8091, the ID/password page opens
 * in TidAuthWebViewActivity with display=page. ILoginResult receives the final redirect URL
 * carrying the code, not tokens.
 */
package com.skt.tid.ivi

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInfo
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import com.skt.tid.TidAuthLib
import com.skt.tid.network.request.LoginRequestData
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.support.TestHost
import com.skt.tid.support.awaitUntil
import com.skt.tid.support.nextStarted
import com.skt.tid.support.installSystemWebView
import com.skt.tid.support.freshApp
import com.skt.tid.support.signIn
import com.skt.tid.view.AppToAppBridgeActivity
import com.skt.tid.view.ILoginResult
import com.skt.tid.view.webview.TidAuthWebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The provider app's content provider: it is signed in with an ID. */
class SignedInProvider : ContentProvider() {
    /**
     * Only the method string getProviderLoginState() is answered, with login time 1000 and state
     * "id"; every other method gets null.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? =
        if (method == "getProviderLoginState()") Bundle().apply { putLong("KEY_LOGIN_TIME", 1000L); putString("KEY_LOGIN_STATE", "id") } else null
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

/** The car's screen, on the head unit's display (Robolectric's activities have none). */
class CarScreen : Activity() {
    /**
     * Returns the default display from DisplayManager so the SDK can read a display from the
     * activity handed to login.
     */
    override fun getDisplay(): android.view.Display =
        (getSystemService(DISPLAY_SERVICE) as android.hardware.display.DisplayManager).getDisplay(android.view.Display.DEFAULT_DISPLAY)
}

@RunWith(RobolectricTestRunner::class)
class IviTest {
    private lateinit var app: Application
    private lateinit var activity: Activity
    /**
     * The client's redirect, built from the client id and the lowercased package name; for IVI01
     * it starts with tidIVI01.
     */
    private val redirect get() = "tidIVI01.${app.packageName.lowercase()}://tidauth/callback"

    /**
     * Records the ILoginResult answer, where result is the redirect URL string; done ends a wait
     * on either callback.
     */
    private class Answer : ILoginResult {
        var result: String? = null
        var error: ErrorResponse? = null
        override fun onResponse(result: String) { this.result = result }
        override fun onFailure(error: ErrorResponse) { this.error = error }
        val done get() = result != null || error != null
    }

    @Before
    fun setUp() {
        app = freshApp()
        installSystemWebView(app)
        // The options map turns on is_ivi_sdk, which the refusal of mobile join and the success of
        // ext logout in guardsAndLogout depend on.
        TidAuthLib.initSDK(app, "IVI01", null, mapOf("is_ivi_sdk" to true))
        activity = Robolectric.buildActivity(CarScreen::class.java).setup().get()
    }

    private fun installProviderApp() {
        // Both steps are needed: the installed package lets the SDK find the provider app, and the
        // provider at com.example.provider.oidc answers its login-state call.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.provider" })
        Robolectric.setupContentProvider(SignedInProvider::class.java, "com.example.provider.oidc")
    }

    /**
     * The redirect is passed unencoded; guardsAndLogout shows that an encoded one is refused.
     */
    private fun login(): Answer = Answer().also { TidAuthLib.getExtInstance(app).login(activity, LoginRequestData(redirect), it) }

    @Test
    fun signedInProviderAppIsStartedAndItsAnswerReturns() {
        installProviderApp()
        val answer = login()
        val started = nextStarted(app)
        assertTrue(started.dataString!!, started.dataString!!.startsWith("provider.app://login?client_id=IVI01"))
        // the provider app answers through the return scheme
        val location = "$redirect?code=from-provider"
        Robolectric.buildActivity(AppToAppBridgeActivity::class.java, Intent(Intent.ACTION_VIEW,
            Uri.parse("ivi.oidc://appreturn?display=redirect&location=" + Uri.encode(location)))).setup()
        awaitUntil { answer.done }
        assertEquals(location, answer.result)
    }

    @Test
    fun providerAnsweringOtherTidLoginFallsBackToTheIdPasswordPage() {
        installProviderApp()
        val answer = login()
        // Waits only until the provider app is started, so its error answer arrives while the
        // login is still pending.
        awaitUntil { shadowOf(app).nextStartedActivity != null }
        Robolectric.buildActivity(AppToAppBridgeActivity::class.java, Intent(Intent.ACTION_VIEW,
            Uri.parse("ivi.oidc://appreturn?error=8091&error_description=other"))).setup()
        // After 8091 the SDK opens the ID/password page instead of failing, so the callback stays
        // silent.
        val started = nextStarted(app)
        assertEquals(TidAuthWebViewActivity::class.java.name, started.component!!.className)
        assertFalse(answer.done)
    }

    @Test
    fun withoutProviderAppTheIdPasswordPageRunsInTheWebView() {
        val answer = login()
        val started = nextStarted(app)
        assertEquals(TidAuthWebViewActivity::class.java.name, started.component!!.className)
        val page = started.getStringExtra("INTENT_LOAD_URL")!!
        assertTrue(page, page.contains("display=page"))
        val screen = Robolectric.buildActivity(TidAuthWebViewActivity::class.java, started).setup().get()
        screen.binding.webView.handleScheme(signIn(page))
        awaitUntil { answer.done }
        // The answer is the redirect URL with a code query, not a token set.
        assertTrue(answer.result!!, answer.result!!.startsWith("$redirect?code="))
    }

    @Test
    fun guardsAndLogout() {
        val encoded = Answer()
        // A redirect that is already encoded is refused before anything starts, with 1805 reported
        // during the call itself, since no wait precedes the assertion.
        TidAuthLib.getExtInstance(app).login(activity, LoginRequestData(Uri.encode(redirect)), encoded)
        assertEquals("1805", encoded.error!!.errorCode)

        var mobile: ErrorResponse? = null
        // Mobile join is refused with ERROR_ACCESS_DENIED while the SDK runs in IVI mode.
        TidAuthLib.getInstance(app).join(null, object : com.skt.tid.view.AuthInfoResult {
            override fun onResponse(authInfo: com.skt.tid.network.response.TidAuthInfo) = Unit
            override fun onFailure(error: ErrorResponse) { mobile = error }
        })
        assertEquals(ErrorResponse.Code.ERROR_ACCESS_DENIED.code.toString(), mobile!!.errorCode)

        // Ext logout returns true with is_ivi_sdk set and false once initSDK turns it off.
        assertTrue(TidAuthLib.getExtInstance(app).logout("some-token"))
        TidAuthLib.initSDK(app, "IVI01", null, mapOf("is_ivi_sdk" to false))
        assertFalse(TidAuthLib.getExtInstance(app).logout("some-token"))
    }

    @Test
    fun confirmPageResultGoesToTheRequestersErrorUri() {
        // error_uri in the requester URI is where the result goes; theme is appended to the
        // confirm page URL, giving x=1&theme=dark.
        val opened = TidAuthLib.getExtInstance(app).requestLoginConfirmPage(activity,
            "requester.app://apptoapp?error_uri=requester.app://result&theme=dark", TestHost.setUp() + "/web/confirm?x=1")
        assertTrue(opened)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(TestHost.setUp() + "/web/confirm?x=1&theme=dark", started.getStringExtra("INTENT_LOAD_URL"))
        val screen = Robolectric.buildActivity(TidAuthWebViewActivity::class.java, started).setup().get()
        // loginResult is the page's bridge call; its redirect location with code c1 must lead the
        // SDK to start the requester's error_uri.
        screen.jsBridge.loginResult("display=redirect&location=" + Uri.encode("requester.app://done?code=c1"))
        awaitUntil { shadowOf(app).nextStartedActivity?.dataString?.startsWith("requester.app://result") == true }
    }
}
