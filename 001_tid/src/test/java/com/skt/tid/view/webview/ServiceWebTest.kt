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
        assertTrue(location, location.startsWith(TestHost.setUp() + "/web/mypage?"))
        assertEquals(auth.accessToken, screen.intent.getStringExtra("INTENT_TOKEN"))
        // the page answers through the resource callback redirect
        screen.binding.webView.handleScheme("tidCLIENT01.${app.packageName.lowercase()}://tidauth/callback/resource?nickname=gildong&grade=gold")
        awaitUntil { answer.done }
        assertNull(answer.error)
        assertEquals("gildong", answer.extra!!["nickname"])
        assertEquals("gold", answer.extra!!["grade"])
    }

    @Test
    fun unknownServiceTypeGetsTheServerError() {
        signedIn(app)
        val answer = Answer()
        TidAuthLib.getInstance(app).serviceWeb("no-such-service", null, answer)
        awaitUntil { answer.done }
        assertEquals("4040", answer.error!!.errorCode)
    }
}
