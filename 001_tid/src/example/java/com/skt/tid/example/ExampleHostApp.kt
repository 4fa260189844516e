package com.skt.tid.example

import android.app.Application
import com.skt.tid.TidAuthLib
import com.skt.tid.network.AuthRepository
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.TidTokenInfo
import com.skt.tid.network.response.TidUserInfo
import com.skt.tid.support.TestHost
import com.skt.tid.support.awaitUntil
import com.skt.tid.support.signedIn
import com.skt.tid.view.AuthLogoutResult
import com.skt.tid.view.TokenInfoResult
import com.skt.tid.view.UserInfoResult
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The example host app: calls the SDK as an app would, against the auth-server stand-in named by
 * -Dtid.server.url (one is started when it is not given), and prints what each call returned.
 * Run: see the README.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHostApp {

    private fun show(call: String, result: Any?) = println("[example] $call -> $result")

    @Test
    fun run() {
        val server = TestHost.setUp()
        val app: Application = RuntimeEnvironment.getApplication()

        TidAuthLib.initSDK(app, "EXAMPLE_CLIENT", null, mapOf("test_model_name" to "ExamplePhone"))
        val tid = TidAuthLib.getInstance(app)
        tid.setServer(AuthRepository.SERVER.PROD)
        tid.setEnableLog(true)
        tid.requestTimeout = 5f
        show("server", "${AuthRepository.apiUrl} (stand-in $server)")
        show("getVersion", "${TidAuthLib.getVersion()} (${TidAuthLib.getVersionCode()})")
        show("clientId", tid.clientId)
        show("requestTimeout", tid.requestTimeout)
        show("hasToken", tid.hasToken())

        // login: the SDK opens its sign-in screen; the browser's part (signing in at the stand-in's
        // page and following the redirect into the app) is done by signedIn
        val auth = signedIn(app, "EXAMPLE_CLIENT")
        show("login", "sub=${auth.sub} subsId=${auth.subsId} expiresIn=${auth.expiresIn}")
        show("hasToken", TidAuthLib.getInstance(app).hasToken())
        val lib = TidAuthLib.getInstance(app)
        var done = false
        lib.userInfo(object : UserInfoResult {
            override fun onResponse(userInfo: TidUserInfo) { show("userInfo", userInfo.userInfo); done = true }
            override fun onFailure(error: ErrorResponse) { show("userInfo", error); done = true }
        })
        awaitUntil { done }
        done = false
        lib.accessTokenInfo(object : TokenInfoResult {
            override fun onResponse(tokenInfo: TidTokenInfo) { show("accessTokenInfo", "sub=${tokenInfo.sub} expiresIn=${tokenInfo.expiresIn}"); done = true }
            override fun onFailure(error: ErrorResponse) { show("accessTokenInfo", error); done = true }
        })
        awaitUntil { done }
        done = false
        lib.logout(object : AuthLogoutResult {
            override fun onResponse(error: ErrorResponse?) { show("logout", error ?: "ok"); done = true }
        })
        awaitUntil { done }
        show("hasToken", lib.hasToken())
    }
}
