/*
 * Robolectric tests open TidAuthWebViewActivity on a host URL and exercise how it handles URLs,
 * JavaScript bridge calls, back presses and page load failures. Each test starts from a fresh
 * application with a system web view installed and the SDK initialised for client CLIENT01, which
 * sets the callback scheme the tests build. URLs go in through the web view's handleScheme, and
 * bridge calls through jsBridge. Outcomes are read from the activities the application starts
 * next, the result intent, the last URL the web view loaded, and callbacks registered on the
 * library's callbackDelegate. Where a bridge call posts its work, the main looper is idled before
 * checking.
 */
package com.skt.tid.view.webview

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import com.skt.tid.TidAuthLib
import com.skt.tid.support.TestHost
import com.skt.tid.support.awaitUntil
import com.skt.tid.support.installCustomTabBrowser
import com.skt.tid.support.installSystemWebView
import com.skt.tid.support.freshApp
import com.skt.tid.support.signedIn
import com.skt.tid.view.IEventLogResult
import com.skt.tid.view.ILoginResult
import com.skt.tid.view.customtab.TidCustomTabActivity
import com.skt.tid.view.error.TidNetworkErrorActivity
import com.skt.tid.view.error.TidNoResponseActivity
import com.skt.tid.network.response.ErrorResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WebViewScreenTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = freshApp()
        // Installs a web view package and initialises the SDK for CLIENT01, whose id appears in
        // the tidCLIENT01 callback schemes below.
        installSystemWebView(app)
        TidAuthLib.initSDK(app, "CLIENT01")
    }

    /**
     * Builds and fully starts the screen with INTENT_LOAD_URL set, by default to the host's
     * /web/page.
     */
    private fun screen(url: String = TestHost.setUp() + "/web/page") = Robolectric.buildActivity(TidAuthWebViewActivity::class.java,
        Intent(app, TidAuthWebViewActivity::class.java).putExtra("INTENT_LOAD_URL", url)).setup()

    /**
     * Pops the next activity the application started; each handleScheme below is checked against
     * the one intent it produced.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun urlInterceptionRoutesEachScheme() {
        val web = screen().get().binding.webView
        // an https login page loads no http subresource
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
        // Cleared so that the first started() returns the dial intent and not anything the
        // screen's setup started.
        shadowOf(app).clearNextStartedActivities()
        // Each scheme maps to its own intent: tel dials, sms sends to, mailto becomes a send with
        // the address in EXTRA_EMAIL, market is viewed as given, and an intent URI is parsed so
        // its package is kept.
        web.handleScheme("tel:0212345678")
        assertEquals(Intent.ACTION_DIAL, started().action)
        web.handleScheme("sms:01012345678")
        assertEquals(Intent.ACTION_SENDTO, started().action)
        web.handleScheme("mailto:help@example.com")
        started().let { assertEquals(Intent.ACTION_SEND, it.action); assertEquals("help@example.com", it.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0]) }
        web.handleScheme("market://details?id=com.example.app")
        started().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("market://details?id=com.example.app", it.dataString) }
        web.handleScheme("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end")
        assertEquals("com.example.scanner", started().`package`)
        // externalbrowser accepts its target either percent-encoded or written out in full, and
        // views it in an outside browser.
        web.handleScheme("externalbrowser://" + android.net.Uri.encode("https://www.example.com/notice"))
        started().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://www.example.com/notice", it.dataString) }
        // without a Custom Tab browser, openbrowser:// opens the external browser too
        web.handleScheme("openbrowser://" + android.net.Uri.encode("https://notice.example/a?b=1"))
        started().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://notice.example/a?b=1", it.dataString) }
        // a target written out after the scheme keeps its path and query
        web.handleScheme("externalbrowser://https://www.example.com/notice?x=1")
        assertEquals("https://www.example.com/notice?x=1", started().dataString)

        // an unknown scheme is opened and ends the screen with it as the result
        val screen = screen().get()
        screen.binding.webView.handleScheme("partner.app://open?id=7")
        assertEquals("partner.app://open?id=7", started().dataString)
        // The unknown URL is both started as a view and returned under the result extra, and the
        // screen finishes.
        assertEquals("partner.app://open?id=7", shadowOf(screen).resultIntent.getStringExtra("result"))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun openBrowserOpensTheCustomTabBrowserOnTheUrl() {
        // With a Custom Tab browser installed, openbrowser starts TidCustomTabActivity instead of
        // viewing the URL directly.
        installCustomTabBrowser(app)
        val web = screen().get().binding.webView
        shadowOf(app).clearNextStartedActivities()
        web.handleScheme("openbrowser://" + android.net.Uri.encode("https://notice.example/a?b=1"))
        val trampoline = started()
        assertEquals(TidCustomTabActivity::class.java.name, trampoline.component!!.className)
        // The trampoline has to run as its own activity to see what it starts: the browser package
        // with the decoded URL.
        val tab = Robolectric.buildActivity(TidCustomTabActivity::class.java, trampoline).setup()
        val browser = shadowOf(tab.get()).nextStartedActivity
        assertEquals("com.android.chrome", browser.`package`)
        assertEquals("https://notice.example/a?b=1", browser.dataString)
    }

    @Test
    fun callbackSchemeAndBridgeResultsReachTheRegisteredCallback() {
        // Results and failure codes are collected in order, so the assertions check both what
        // arrived and how many times.
        val results = mutableListOf<String>()
        val failures = mutableListOf<String>()
        val recorder = object : ILoginResult {
            override fun onResponse(result: String) { results += result }
            override fun onFailure(error: ErrorResponse) { failures += error.errorCode.toString() }
        }
        val delegate = TidAuthLib.getInstance(app).callbackDelegate
        delegate.setCustomTabCallback(com.skt.tid.constants.LoginType.ID_PWD_LOGIN, recorder)
        // The callback scheme is tid plus the client id, a dot and the lowercased package name; a
        // URL on it reaches onResponse unchanged.
        val callback = "tidCLIENT01.${app.packageName.lowercase()}://tidauth/callback?code=abc"
        screen().get().binding.webView.handleScheme(callback)
        assertEquals(listOf(callback), results)

        delegate.setCustomTabCallback(com.skt.tid.constants.LoginType.ID_PWD_LOGIN, recorder)
        // loginResult with display=redirect delivers the decoded location, so the recorder
        // receives the callback with -2 appended once the posted work has run.
        screen().get().jsBridge.loginResult("display=redirect&location=" + java.net.URLEncoder.encode("$callback-2", "UTF-8"))
        ShadowLooper.idleMainLooper()
        assertEquals("$callback-2", results.last())

        delegate.setCustomTabCallback(com.skt.tid.constants.LoginType.ID_PWD_LOGIN, recorder)
        val closing = screen().get()
        // closeWebView reports the user cancel code as a failure and finishes the screen.
        closing.jsBridge.closeWebView()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(ErrorResponse.Code.USER_CANCEL.code.toString()), failures)
        assertTrue(closing.isFinishing)
    }

    @Test
    fun backPressAsksThePageAndAPageWithoutHistoryBackCloses() {
        val activity = screen().get()
        // Back is handed to the page as a historyBack call instead of closing the screen.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("javascript:historyBack();", shadowOf(activity.binding.webView).lastLoadedUrl)

        // openBrowser from the bridge views the URL in an outside browser, as externalbrowser
        // does.
        activity.jsBridge.openBrowser("https://www.example.com/help")
        ShadowLooper.idleMainLooper()
        assertEquals("https://www.example.com/help", started().dataString)

        var closed: String? = null
        // When the page reports a script error, as one without historyBack would, the screen
        // finishes and tells the APP_TO_WEB callback that the user cancelled.
        TidAuthLib.getInstance(app).callbackDelegate.setPresentWebViewResultCallback(com.skt.tid.constants.LoginType.APP_TO_WEB,
            object : com.skt.tid.view.WebResult {
                override fun onResponse(extraResult: Map<String, String>?, error: ErrorResponse?) { closed = error?.errorCode }
            })
        activity.jsBridge.onError("ReferenceError: historyBack is not defined")
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
        assertEquals(ErrorResponse.Code.USER_CANCEL.code.toString(), closed)
    }

    @Test
    fun openTaskLogsReachTheAppOnlyWhereAllowed() {
        val events = mutableListOf<Map<String, Any>>()
        val clicks = mutableListOf<Map<String, Any>>()
        // Initialising again with an event log listener sends eventLog tasks to events.
        TidAuthLib.initSDK(app, "CLIENT01", object : IEventLogResult {
            override fun onResponse(result: Map<String, Any>) { events += result }
        })
        val lib = TidAuthLib.getInstance(app)
        lib.setClickLogInterface(object : IEventLogResult { override fun onResponse(result: Map<String, Any>) { clicks += result } })
        val bridge = screen().get().jsBridge
        bridge.eventLogAndClick()
        // The eventLog payload arrives percent-encoded and still decodes to the login_view event.
        assertEquals("login_view", events.single()["event"])
        assertTrue(clicks.isEmpty()) // not a debuggable app

        // Marking the application debuggable lets clickLog reach the click listener, which is set
        // again after the flag changes.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        lib.setClickLogInterface(object : IEventLogResult { override fun onResponse(result: Map<String, Any>) { clicks += result } })
        bridge.eventLogAndClick()
        assertEquals("login_button", clicks.single()["click"])
    }

    /**
     * Sends one percent-encoded eventLog task and one plain JSON clickLog task, so both payload
     * forms are exercised.
     */
    private fun WebViewJsBridge.eventLogAndClick() {
        openTask("eventLog", "%7B%22event%22%3A%22login_view%22%7D")
        openTask("clickLog", "{\"click\":\"login_button\"}")
    }

    @Test
    fun refreshAccessTokenAnswersThePage() {
        val auth = signedIn(app)
        val activity = screen().get()
        // A refresh for the stored access token answers the page through tidSDK.closeTask with an
        // access_token and no error.
        activity.jsBridge.openTask("refreshAccessToken", "{\"access_token\":\"${auth.accessToken}\"}")
        awaitUntil { shadowOf(activity.binding.webView).lastLoadedUrl?.startsWith("javascript:tidSDK.closeTask('refreshAccessToken'") == true }
        val answer = shadowOf(activity.binding.webView).lastLoadedUrl
        assertTrue(answer, answer.contains("access_token") && !answer.contains("error"))

        // A token other than the stored one gets error 1201 in the answer.
        activity.jsBridge.openTask("refreshAccessToken", "{\"access_token\":\"not-the-stored-one\"}")
        awaitUntil { shadowOf(activity.binding.webView).lastLoadedUrl?.contains("\"error\":\"1201\"") == true }
    }

    @Test
    fun failedPageLoadOpensTheErrorScreenWhoseButtonsGoBackOrClose() {
        // Both failure kinds must end in a user cancel delivered to this callback.
        val cancels = mutableListOf<String>()
        TidAuthLib.getInstance(app).callbackDelegate.setCustomTabCallback(com.skt.tid.constants.LoginType.ID_PWD_LOGIN,
            object : ILoginResult {
                override fun onResponse(result: String) = Unit
                override fun onFailure(error: ErrorResponse) { cancels += error.errorCode.toString() }
            })
        // no_response leads to the no-response screen, answered with close; no_connection leads to
        // the network error screen, answered with back.
        for ((failure, button, screenClass) in listOf(
            Triple("no_response", "close", TidNoResponseActivity::class.java),
            Triple("no_connection", "back", TidNetworkErrorActivity::class.java))) {
            val activity = screen().get()
            WebViewUrlLoadListener(activity).onNetworkError(failure)
            // The error screen is started for a result, and receiveResult then plays back the
            // chosen button's action extra.
            val errorScreen = shadowOf(activity).nextStartedActivityForResult
            assertEquals(screenClass.name, errorScreen.intent.component!!.className)
            // "close" ends the flow; "back" goes back in the page, and with no history it ends too
            shadowOf(activity).receiveResult(errorScreen.intent, Activity.RESULT_OK, Intent().putExtra("action", button))
            assertTrue(activity.isFinishing)
        }
        // Two passes give exactly two user cancel codes.
        assertEquals(List(2) { ErrorResponse.Code.USER_CANCEL.code.toString() }, cancels)
    }
}
