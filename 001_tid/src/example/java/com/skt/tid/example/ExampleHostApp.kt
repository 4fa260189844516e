package com.skt.tid.example

import android.app.Application
import com.skt.tid.TidAuthLib
import com.skt.tid.network.AuthRepository
import com.skt.tid.support.TestHost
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
    }
}
