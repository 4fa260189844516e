/*
 * Checks userInfo, accessTokenInfo and logout against the test server. It also checks how the SDK
 * refreshes an access token that is past its stored expiry or that the server rejects. tokenInfo
 * and logout turn the callback APIs into blocking calls that pump the main looper until an answer
 * arrives. Most tests sign in first with signedIn and then age the stored token through
 * TokenMigrator and TokenPreferences.
 */
package com.skt.tid.utils

import android.app.Application
import com.skt.tid.TidAuthLib
import com.skt.tid.model.TokenMigrator
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.TidTokenInfo
import com.skt.tid.network.response.TidUserInfo
import com.skt.tid.support.TestHost
import com.skt.tid.support.awaitUntil
import com.skt.tid.support.freshApp
import com.skt.tid.support.signedIn
import com.skt.tid.view.AuthLogoutResult
import com.skt.tid.view.TokenInfoResult
import com.skt.tid.view.UserInfoResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenJobsTest {
    private lateinit var app: Application
    private val lib get() = TidAuthLib.getInstance(app)

    @Before
    fun setUp() {
        app = freshApp()
    }

    private fun tokenInfo(): Pair<TidTokenInfo?, ErrorResponse?> {
        var info: TidTokenInfo? = null
        var failure: ErrorResponse? = null
        var done = false
        lib.accessTokenInfo(object : TokenInfoResult {
            override fun onResponse(tokenInfo: TidTokenInfo) { info = tokenInfo; done = true }
            override fun onFailure(error: ErrorResponse) { failure = error; done = true }
        })
        awaitUntil { done }
        return info to failure
    }

    private fun logout(): Pair<Boolean, ErrorResponse?> {
        var done = false
        var failure: ErrorResponse? = null
        lib.logout(object : AuthLogoutResult {
            // The single callback gets null on success or an error, and both end the wait.
            override fun onResponse(error: ErrorResponse?) { failure = error; done = true }
        })
        awaitUntil { done }
        return done to failure
    }

    @Test
    fun userInfoAccessTokenInfoAndLogoutFollowTheServer() {
        val auth = signedIn(app)
        var user: TidUserInfo? = null
        lib.userInfo(object : UserInfoResult {
            override fun onResponse(userInfo: TidUserInfo) { user = userInfo }
            // Any failure fails the test at once with its code.
            override fun onFailure(error: ErrorResponse) = throw AssertionError(error.errorCode)
        })
        awaitUntil { user != null }
        assertEquals("홍길동", user!!.userInfo["name"])
        assertEquals("1000000001", user!!.userInfo["sub"])

        val (info, error) = tokenInfo()
        assertNull(error)
        assertEquals(auth.accessToken, info!!.accessToken)
        assertEquals("1000000001", info.sub)
        // expiresIn is the remaining lifetime in seconds, so the range allows up to ten seconds to
        // pass after issue.
        assertTrue(info.expiresIn in 3590..3600)

        assertNull(logout().second)
        assertFalse(lib.hasToken())
        // the stand-in revoked it
        assertEquals(401, TestHost.call("GET", "/oidc/v20/token/valid", bearer = auth.accessToken).first)
        // Once logout has removed the token, accessTokenInfo answers NO_TOKEN.
        assertEquals(ErrorResponse.Code.NO_TOKEN.code.toString(), tokenInfo().second!!.errorCode)
    }

    @Test
    fun expiredOrRevokedTokenIsRefreshedOnce() {
        val auth = signedIn(app)
        // aged past its expiry
        val stored = TokenMigrator.loadToken(app)!!
        // expiresIn of 1 with a create_date far in the past makes the stored token count as
        // expired, so accessTokenInfo refreshes first and returns a new access token.
        TokenMigrator.saveToken(app, stored.copy(expiresIn = 1), stored.codeVerifier)
        com.skt.tid.model.TokenPreferences.instance!!.pref.edit().putString("create_date", "2020-01-01 00:00:00.000").commit()
        val refreshed = tokenInfo().first!!
        assertNotEquals(auth.accessToken, refreshed.accessToken)

        // no longer valid at the stand-in: 4014, one forced refresh
        TestHost.call("POST", "/stub/expire", bearer = refreshed.accessToken)
        // The server's refusal forces one refresh; the answer has no error and a token different
        // from the refused one.
        val (again, error) = tokenInfo()
        assertNull(error)
        assertNotEquals(refreshed.accessToken, again!!.accessToken)
    }

    @Test
    fun deprecatedLogoutAndNoTokenAnswers() {
        TidAuthLib.initSDK(app, "CLIENT01")
        assertEquals(ErrorResponse.Code.NO_TOKEN.code.toString(), tokenInfo().second!!.errorCode)
        assertEquals(ErrorResponse.Code.NO_TOKEN.code.toString(), logout().second!!.errorCode)
        @Suppress("DEPRECATION")
        assertTrue(lib.logout())

        // a provider app with no token tries the Block Store, which needs Play services
        TidAuthLib.initSDK(app, "CLIENT01", null, mapOf("is_provider" to true))
        assertEquals(ErrorResponse.Code.NO_TOKEN.code.toString(), tokenInfo().second!!.errorCode)
    }

    @Test
    fun logoutWithAnInvalidAccessTokenRefreshesRevokesAndKeepsNothing() {
        val auth = signedIn(app)
        // Logout with an access token the server rejects still ends with no error and leaves no
        // token stored.
        TestHost.call("POST", "/stub/expire", bearer = auth.accessToken)
        assertNull(logout().second)
        assertFalse(lib.hasToken())
    }
}
