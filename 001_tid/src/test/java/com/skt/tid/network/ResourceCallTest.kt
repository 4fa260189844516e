/*
 * Checks requestGet, requestPost, requestPut and requestDelete against the server's echo
 * endpoints, which answer with the method, path, query, body and the bearer token's sub. call
 * starts one request and waits for its single ResourceResult callback, which carries either a map
 * or an error. Tests that expect a bearer token sign in through signedIn first.
 */
package com.skt.tid.network

import android.app.Application
import com.google.gson.JsonObject
import com.skt.tid.TidAuthLib
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.support.TestHost
import com.skt.tid.support.awaitUntil
import com.skt.tid.support.freshApp
import com.skt.tid.support.signedIn
import com.skt.tid.view.ResourceResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourceCallTest {
    private lateinit var app: Application
    private val lib get() = TidAuthLib.getInstance(app)

    private class Answer : ResourceResult {
        var map: Map<String, Any>? = null
        var error: ErrorResponse? = null
        var done = false
        // Sets done in both the success and the error case, so call's wait ends either way.
        override fun onResponse(resultMap: Map<String, Any>?, error: ErrorResponse?) { map = resultMap; this.error = error; done = true }
    }

    @Before
    fun setUp() {
        app = freshApp()
    }

    private fun call(start: (ResourceResult) -> Unit): Answer = Answer().also { start(it); awaitUntil { it.done } }

    @Test
    fun eachMethodSendsPathQueriesBodyAndBearer() {
        signedIn(app)
        // The non-ASCII query value must come back unchanged, which holds only if it is encoded
        // exactly once on the way out.
        val get = call { lib.requestGet("/api/v1/items", mapOf("q" to "사과 1"), it) }
        assertNull(get.error)
        assertEquals("GET", get.map!!["method"])
        assertEquals("/api/v1/items", get.map!!["path"])
        assertEquals("사과 1", (get.map!!["query"] as Map<*, *>)["q"])
        assertEquals("1000000001", get.map!!["sub"])

        val post = call { lib.requestPost("/api/v1/items", null, "{\"name\":\"pear\"}", it) }
        assertEquals("POST", post.map!!["method"])
        assertEquals("pear", (post.map!!["body"] as Map<*, *>)["name"])
        val put = call { lib.requestPut("/api/v1/items/7", mapOf("v" to "2"), "{\"n\":1}", it) }
        assertEquals("PUT", put.map!!["method"])
        assertEquals("/api/v1/items/7", put.map!!["path"])
        val delete = call { lib.requestDelete("/api/v1/items/7", null, it) }
        assertEquals("DELETE", delete.map!!["method"])

        // The last argument replaces the base URL, and the path is appended after its /other
        // prefix.
        val other = call { lib.requestPost("/api/v1/elsewhere", null, "{}", it, TestHost.setUp() + "/other") }
        assertEquals("/other/api/v1/elsewhere", other.map!!["path"])
    }

    @Test
    fun invalidTokenIsRefreshedOnceAndErrorsReachOnResponse() {
        val auth = signedIn(app)
        // Marks the access token invalid at the server; the next request is refused, the SDK
        // refreshes and retries once, and the retry succeeds with the same sub.
        TestHost.call("POST", "/stub/expire", bearer = auth.accessToken)
        val retried = call { lib.requestGet("/api/v1/me", null, it) }
        assertNull(retried.error)
        assertEquals("1000000001", retried.map!!["sub"])

        // A server error reaches onResponse with a null map and the server's code, here 4040.
        val refused = call { lib.requestGet("/oidc/v20/token/clients", mapOf("consumer_client_id" to "UNKNOWN"), it) }
        assertNull(refused.map)
        assertEquals("4040", refused.error!!.errorCode)
    }

    @Test
    fun withoutLoginNoTokenIsSent() {
        TidAuthLib.initSDK(app, "CLIENT01")
        val anonymous = call { lib.requestGet("/api/v1/public", null, it) }
        assertNull(anonymous.error)
        // Without a stored token no bearer is sent, so the echo has no sub.
        assertNull(anonymous.map!!["sub"])
    }
}
