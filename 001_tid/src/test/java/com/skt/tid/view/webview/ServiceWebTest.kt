/*
 * Robolectric tests call serviceWeb on a signed-in library and follow it to the web view screen it
 * opens. The page's answer is simulated by feeding the resource callback URL to handleScheme;
 * Answer must then hold the callback's query parameters or an error. One test expires the session
 * twice, once on the server and once locally, and checks that each later serviceWeb call passes a
 * new token that the server accepts.
 */
package com.skt.tid.view.webview

import android.app.Application
import android.content.Intent
import com.skt.tid.TidAuthLib
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.support.TestHost
import com.skt.tid.support.awaitUntil
import com.skt.tid.support.openedWebView
import com.skt.tid.support.freshApp
import com.skt.tid.support.signedIn
import com.skt.tid.view.WebResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceWebTest {
    private lateinit var app: Application

    /**
     * Records the single WebResult call; done is the flag awaitUntil waits on, because the answer
     * comes back only after the page's callback is handled.
     */
    private class Answer : WebResult {
        var extra: Map<String, String>? = null
        var error: ErrorResponse? = null
        var done = false
        override fun onResponse(extraResult: Map<String, String>?, error: ErrorResponse?) { extra = extraResult; this.error = error; done = true }
    }

    @Before
    fun setUp() {
        app = freshApp()
    }


    @Test
    fun serviceWebOpensTheServiceLocationAndReturnsThePageResult() {
        val auth = signedIn(app)
        val answer = Answer()
        TidAuthLib.getInstance(app).serviceWeb("mypage", mapOf("menu" to "profile"), answer)
        val screen = openedWebView(app)
        val location = screen.intent.getStringExtra("INTENT_LOAD_URL")!!
        // The location must be the host's service path for the requested type, followed by a
        // query.
        assertTrue(location, location.startsWith(TestHost.setUp() + "/web/mypage?"))
        assertEquals(auth.accessToken, screen.intent.getStringExtra("INTENT_TOKEN"))
        // the page answers through the resource callback redirect
        screen.binding.webView.handleScheme("tidCLIENT01.${app.packageName.lowercase()}://tidauth/callback/resource?nickname=gildong&grade=gold")
        // The query parameters of the resource callback come back as the extra map, here nickname
        // and grade, with no error.
        awaitUntil { answer.done }
        assertNull(answer.error)
        assertEquals("gildong", answer.extra!!["nickname"])
        assertEquals("gold", answer.extra!!["grade"])
    }

    @Test
    fun aRefreshedTokenReachesTheServicePage() {
        val auth = signedIn(app)
        // refused by the server (4014), then past its local expiry
        val expiries = listOf<() -> Unit>(
            { TestHost.call("POST", "/stub/expire", bearer = auth.accessToken) },
            { com.skt.tid.model.TokenPreferences.instance!!.pref.edit().putInt("expires_in", -1).commit() },
        )
        // before starts as the signed-in token and moves to each new one, so each pass must see a
        // token different from the one used last.
        var before = auth.accessToken
        for (expire in expiries) {
            expire()
            val answer = Answer()
            TidAuthLib.getInstance(app).serviceWeb("mypage", null, answer)
            val screen = openedWebView(app)
            val token = screen.intent.getStringExtra("INTENT_TOKEN")!!
            assertNotEquals(before, token)
            // The token handed to the page must equal the one now stored, and the server's
            // validity endpoint must accept it with 200.
            assertEquals(com.skt.tid.model.TokenMigrator.loadToken(app)!!.accessToken, token)
            assertEquals(200, TestHost.call("GET", "/oidc/v20/token/valid", bearer = token).first)
            before = token
            // the page ends, so the next call may start
            screen.binding.webView.handleScheme("tidCLIENT01.${app.packageName.lowercase()}://tidauth/callback/resource?done=1")
            awaitUntil { answer.done }
        }
    }

    @Test
    fun unknownServiceTypeGetsTheServerError() {
        signedIn(app)
        val answer = Answer()
        TidAuthLib.getInstance(app).serviceWeb("no-such-service", null, answer)
        awaitUntil { answer.done }
        // No page is answered in this test; the callback still ends, with the server's 4040 code
        // as its error.
        assertEquals("4040", answer.error!!.errorCode)
    }
}
