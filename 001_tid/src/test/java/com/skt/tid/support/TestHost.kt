package com.skt.tid.support

import com.google.gson.JsonParser
import com.skt.tid.network.AuthRepository
import stubs.keystore.AndroidKeyStoreProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.security.Security

/**
 * What the host device and the T ID server are for the tests: the Android Keystore stand-in, and
 * the auth-server stand-in started once per test JVM as its own process (an HTTPS server inside the
 * Robolectric sandbox resets its connections). The SDK is pointed at it by the tid.server.url
 * system property.
 */
object TestHost {

    fun setUp(): String {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
        System.getProperty(AuthRepository.SERVER_URL_PROPERTY)?.let { return it }
        val port = ServerSocket(0).use { it.localPort }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "-cp", System.getProperty("surefire.test.class.path"),
            "stubs.authserver.TidAuthServer", port.toString())
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        repeat(100) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) {
                val url = "https://127.0.0.1:$port"
                System.setProperty(AuthRepository.SERVER_URL_PROPERTY, url)
                return url
            }
            Thread.sleep(100)
        }
        error("auth-server stand-in did not start")
    }

    /** A direct call to the stand-in, as the browser or the test would make it. */
    fun call(method: String, path: String, body: String? = null, bearer: String? = null, form: Boolean = false): Pair<Int, String> {
        val conn = URL(setUp() + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.instanceFollowRedirects = false
        bearer?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", if (form) "application/x-www-form-urlencoded" else "application/json")
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = conn.responseCode
        val text = if (code == 302) conn.getHeaderField("Location")
        else (if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText() ?: ""
        return code to text
    }

    fun json(text: String) = JsonParser.parseString(text)
}

/** The test's app, with the stand-ins up and the SDK's process-wide state cleared. */
fun freshApp(): android.app.Application {
    TestHost.setUp()
    resetSdkSingletons()
    return org.robolectric.RuntimeEnvironment.getApplication()
}

/** Robolectric gives each test a new app; the SDK's process-wide singletons are cleared to match. */
fun resetSdkSingletons() {
    com.skt.tid.model.TokenPreferences.instance = null
    for ((cls, field) in listOf("com.skt.tid.utils.PreferenceUtil" to "dataStorage", "com.skt.tid.TidAuthLib" to "_tidAuthLib")) {
        Class.forName(cls).getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
    // initSDK's is_provider option holds for the whole process; each test starts as a plain app
    com.skt.tid.TidAuthLib::class.java.getDeclaredField("isProvider").apply { isAccessible = true }.set(null, false)
}

/** The device's part: a system WebView package, as on a phone. */
fun installSystemWebView(context: android.content.Context) {
    val info = android.content.pm.PackageInfo().apply {
        packageName = "com.google.android.webview"
        applicationInfo = android.content.pm.ApplicationInfo().apply {
            packageName = "com.google.android.webview"
            flags = android.content.pm.ApplicationInfo.FLAG_SYSTEM
            enabled = true
        }
    }
    org.robolectric.Shadows.shadowOf(context.packageManager).installPackage(info)
}

/** The browser app's part: a Custom Tabs service that accepts every call. */
private class BrowserService : android.support.customtabs.ICustomTabsService.Stub() {
    override fun warmup(flags: Long) = true
    override fun newSession(cb: android.support.customtabs.ICustomTabsCallback?) = true
    override fun newSessionWithExtras(cb: android.support.customtabs.ICustomTabsCallback?, extras: android.os.Bundle?) = true
    override fun mayLaunchUrl(cb: android.support.customtabs.ICustomTabsCallback?, url: android.net.Uri?, extras: android.os.Bundle?, others: MutableList<android.os.Bundle>?) = true
    override fun extraCommand(name: String?, args: android.os.Bundle?): android.os.Bundle? = null
    override fun updateVisuals(cb: android.support.customtabs.ICustomTabsCallback?, bundle: android.os.Bundle?) = true
    override fun requestPostMessageChannel(cb: android.support.customtabs.ICustomTabsCallback?, origin: android.net.Uri?) = true
    override fun requestPostMessageChannelWithExtras(cb: android.support.customtabs.ICustomTabsCallback?, origin: android.net.Uri?, extras: android.os.Bundle?) = true
    override fun postMessage(cb: android.support.customtabs.ICustomTabsCallback?, message: String?, extras: android.os.Bundle?) = 0
    override fun validateRelationship(cb: android.support.customtabs.ICustomTabsCallback?, relation: Int, origin: android.net.Uri?, extras: android.os.Bundle?) = true
    override fun receiveFile(cb: android.support.customtabs.ICustomTabsCallback?, uri: android.net.Uri?, purpose: Int, extras: android.os.Bundle?) = true
}

/** The browser app: a Custom Tab browser (Chrome's package) that opens http(s) and binds its Custom Tabs service. */
fun installCustomTabBrowser(app: android.app.Application) {
    val pm = org.robolectric.Shadows.shadowOf(app.packageManager)
    val chrome = "com.android.chrome"
    pm.installPackage(android.content.pm.PackageInfo().apply { packageName = chrome })
    val main = android.content.ComponentName(chrome, "$chrome.Main")
    pm.addActivityIfNotPresent(main)
    pm.addIntentFilterForActivity(main, android.content.IntentFilter(android.content.Intent.ACTION_VIEW).apply {
        addCategory(android.content.Intent.CATEGORY_DEFAULT); addCategory(android.content.Intent.CATEGORY_BROWSABLE)
        addDataScheme("http"); addDataScheme("https")
    })
    val action = "android.support.customtabs.action.CustomTabsService"
    val service = android.content.ComponentName(chrome, "$chrome.CustomTabsService")
    pm.addServiceIfNotPresent(service)
    pm.addIntentFilterForService(service, android.content.IntentFilter(action))
    org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        android.content.Intent(action).setPackage(chrome), service, BrowserService())
}

/** The browser's part: sign in at the stand-in's page for this authorize URL; returns the redirect. */
fun signIn(authorizeUrl: String, loginId: String = "tester", password: String = "test1234"): String {
    val uri = android.net.Uri.parse(authorizeUrl)
    val form = (uri.queryParameterNames.map { it to (uri.getQueryParameter(it) ?: "") } +
        listOf("login_id" to loginId, "password" to password, "endpoint" to (uri.path ?: "")))
        .joinToString("&") { (k, v) -> k + "=" + java.net.URLEncoder.encode(v, "UTF-8") }
    val (code, location) = TestHost.call("POST", "/oidc/v20/login", form, form = true)
    check(code == 302) { "sign-in failed: $code $location" }
    return location
}

/** The next activity started in [app], waiting for the SDK's work to start one. */
fun nextStarted(app: android.app.Application): android.content.Intent {
    var intent: android.content.Intent? = null
    awaitUntil { org.robolectric.Shadows.shadowOf(app).nextStartedActivity?.also { intent = it } != null }
    return intent!!
}

/** Runs the main looper until [done] holds (the SDK's IO work runs on real threads). */
fun awaitUntil(seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}
