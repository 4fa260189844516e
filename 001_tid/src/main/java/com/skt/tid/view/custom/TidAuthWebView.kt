package com.skt.tid.view.custom

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.util.AttributeSet
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.browser.customtabs.CustomTabsIntent
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.skt.tid.TidAuthLib
import com.skt.tid.utils.SdkMonitor
import com.skt.tid.utils.extension.buildRedirectUri
import com.skt.tid.utils.extension.startIntentFromActivity
import com.skt.tid.view.customtab.CustomTabManager
import com.skt.tid.view.customtab.CustomTabsHelper
import com.skt.tid.view.customtab.TidCustomTabActivity
import java.lang.reflect.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

@SuppressLint("SetJavaScriptEnabled")
class TidAuthWebView @JvmOverloads constructor(
    val mContext: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : WebView(mContext, attrs, defStyleAttr) {

    internal var urlLoadListener: UrlLoadInterface? = null

    // 현재 로딩된 URL
    internal var lastUrl: String? = null

    // 서버 에러 리스너
    var serverErrorListener: ServerErrorListener? = null

    // 커스텀 탭 리스너
    var customTabListener: CustomTabListener? = null

    // Scope for safe and structured coroutine cancelation
    internal val scope = CoroutineScope(Dispatchers.Main)

    // Job cancelation of the [scope].
    internal var job: Job? = null

    /**
     * JavaScript, DOM storage and script-opened windows are on. Saved form data, saved passwords
     * and file access are off. Nothing is cached and mixed content is refused. Text zoom is fixed
     * at 100, so the page ignores the system font scale.
     */
    init {
        this.isFocusable = true
        this.isFocusableInTouchMode = true
        setWebContentsDebuggingEnabled(SdkMonitor.isEnableLog)
        this.settings.javaScriptEnabled = true
        this.settings.saveFormData = false
        this.settings.savePassword = false
        this.settings.allowFileAccess = false
        this.settings.loadWithOverviewMode = true
        this.settings.useWideViewPort = true
        this.settings.domStorageEnabled = true
        this.settings.javaScriptCanOpenWindowsAutomatically = true
        this.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        this.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        this.settings.textZoom = 100
        this.settings.apply {
            // Appends the SDK suffix to the default agent string rather than replacing it, so both
            // parts reach the server.
            userAgentString += TidUserAgent.getUserAgentSuffix(mContext)
            setSupportMultipleWindows(true)
        }
        @Suppress("DEPRECATION")
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are allowed for this view only.
            setAcceptThirdPartyCookies(this@TidAuthWebView, true)
        }

        webViewClient = TidAuthWebViewClient(this)
        webChromeClient = TidWebChromeClient(this)
    }

    private fun isTidSdkUrl(url: String?): Boolean {
        return url?.matches(Regex("^tid.sdk.web://${context.packageName}/\\S+$")) ?: false
    }

    /**
     * Adding BROWSABLE and clearing component and selector means the parsed URI can reach only
     * activities that accept browsable intents, never a class it names directly.
     */
    private fun parseBrowsableIntent(uri: String): Intent {
        val intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null
        return intent
    }

    private fun launchIntentUri(uri: String) {
        try {
            val intent = parseBrowsableIntent(uri)
            context.startIntentFromActivity(intent)
        } catch (e: Throwable) {
            SdkMonitor.e("Intent Error : ${e.message}")
        }
    }

    /**
     * When the intent names a package that has a launcher entry, that app is opened through its
     * launch intent. Otherwise the parsed intent itself is started. Parse or start failures are
     * only logged.
     */
    private fun launchIntentOrPackage(uri: String) {
        try {
            val intent = parseBrowsableIntent(uri)
            val launchIntent = intent.`package`?.let {
                context.packageManager.getLaunchIntentForPackage(it)
            }

            if (launchIntent != null) {
                context.startIntentFromActivity(launchIntent)
            } else {
                context.startIntentFromActivity(intent)
            }
        } catch (e: Throwable) {
            SdkMonitor.e("Intent Error : ${e.message}")
        }
    }

    /**
     * Chrome Custom Tab으로 URL 열기
     */
    private fun openCustomTab(url: String) {
        // The Custom Tab path runs only when some installed package supports Custom Tabs. A null
        // or empty result falls back to openExternalBrowser with the original url.
        val customTabsPackage = CustomTabsHelper.findCustomTabsPackage(context)
        if (!customTabsPackage.isNullOrEmpty()) {
            try {
                // 스킴 뒤의 대상 주소 전체(경로, 쿼리 포함)로 커스텀 탭 실행
                val targetUrl = Uri.decode(url.substringAfter("://"))
                val intent = Intent(context, TidCustomTabActivity::class.java)
                intent.putExtra("INTENT_LOAD_URL", targetUrl)
                // CLEAR_TOP with SINGLE_TOP reuses an existing TidCustomTabActivity and drops
                // activities above it, instead of stacking a second one.
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
                // The activity opens the browser intent handed on here, as on the login path.
                TidCustomTabActivity.pendingAuthIntent = CustomTabManager.buildBrowserIntent(
                    Uri.parse(targetUrl), customTabsPackage, CustomTabsIntent.Builder().build())
                // pendingAuthIntent is assigned first so that it is already set when the activity
                // starts.
                context.startActivity(intent)
            } catch (e: Throwable) {
                SdkMonitor.e("handleOpenBrowser error: ${e.message}")
            }
        } else {
            // Custom Tab을 사용할 수 없으면 외부 브라우저로 열기
            openExternalBrowser(url)
        }
    }

    /**
     * 외부 브라우저로 URL 열기
     */
    private fun openExternalBrowser(url: String) {
        try {
            // Callers reach this only after a scheme-prefix check, so "://" is present and the
            // decoded remainder is the real target address.
            val uri = Uri.parse(Uri.decode(url.substringAfter("://")))
            val intent = Intent(Intent.ACTION_VIEW, uri)
            context.startIntentFromActivity(intent)
        } catch (e: Throwable) {
            SdkMonitor.e("Intent Error : ${e.message}")
        }
    }

    /**
     * URL 스킴에 따라 전화, 문자, 메일, 인텐트, 마켓, SDK 콜백, 브라우저 열기를 처리
     */
    internal fun handleScheme(url: String) {
        // The first matching branch wins. For example, a tid.sdk.web URL is reported before the
        // redirect-prefix test is tried. Any unmatched URL, including plain http(s), goes to
        // onUnknownUrl.
        when {
            url.startsWith(TASK_TEL) -> {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse(url)
                context.startIntentFromActivity(intent)
            }
            url.startsWith(TASK_SMS) -> {
                val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                context.startIntentFromActivity(intent)
            }
            url.startsWith(TASK_MAIL) -> {
                val intent = Intent(Intent.ACTION_SEND, Uri.parse(url))
                intent.type = MAIL_TYPE
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(url.replace(TASK_MAIL, "")))
                context.startIntentFromActivity(intent)
            }
            url.matches(Regex("^intent:?\\w*://\\S+$")) -> launchIntentOrPackage(url)
            url.matches(Regex("^market://\\S+$")) -> launchIntentUri(url)
            isTidSdkUrl(url) -> urlLoadListener?.onTidResourceResult(TYPE_RESOURCE, url)
            // The prefix is the redirect URI built for an empty path with its trailing "callback"
            // removed. Any URL under that base matches, and its path then picks the callback type.
            url.startsWith(context.buildRedirectUri("").removeSuffix("callback")) -> {
                urlLoadListener?.let { listener ->
                    val path = Uri.parse(url).path ?: ""
                    when {
                        // reOpenInApp is checked before resource, so a path that contains both is
                        // reported as REOPEN_INAPP.
                        path.contains("/reOpenInApp") -> listener.onTidLoginResult(TYPE_REOPEN_INAPP, url)
                        path.contains("/resource") -> listener.onTidResourceResult(TYPE_RESOURCE, url)
                        else -> listener.onTidLoginResult(TYPE_LOGIN, url)
                    }
                }
            }
            url.startsWith(OPEN_BROWSER) -> openCustomTab(url)
            url.startsWith(EXTERNAL_BROWSER) -> openExternalBrowser(url)
            else -> urlLoadListener?.onUnknownUrl(TYPE_UNKNOWN, url)
        }
    }

    /**
     * 네트워크 연결 여부 확인
     */
    internal fun isConnected(): Boolean {
        return try {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            // True only when the manager, an active network and that network's capabilities are
            // all present. No particular capability is tested, and any exception gives false.
            manager != null && manager.activeNetwork != null &&
                manager.getNetworkCapabilities(manager.activeNetwork) != null
        } catch (e: Throwable) {
            false
        }
    }

    fun handleSubWebView(context: Context, taskType: String, result: String?) {
        // Only a blank string returns here. A null result passes this check, because
        // null?.isBlank() is null, not true.
        if (result?.isBlank() == true) return

        // closeWebview ignores the result content and tells page script that the popup task
        // succeeded.
        if (taskType == CLOSE_WEB_VIEW) {
            val js = "javascript:tidSDK.closeTask('popupWebview', {success:true});"
            load(js)
            return
        }

        val type: Type = object : TypeToken<HashMap<String, Any>>() {}.type
        // A JSON parse failure is logged and the task is dropped. A null result parses to null,
        // which is why parsed is read with ?. below.
        val parsed = try {
            Gson().fromJson<HashMap<String, Any>>(result, type)
        } catch (e: Throwable) {
            SdkMonitor.e("handleSubWebView parse error: ${e.message}")
            return
        }

        val tidAuthLib = TidAuthLib.getInstance(context)
        // Task types not listed here are ignored without any log.
        when (taskType) {
            OPEN_TASK_CLICK_LOG -> tidAuthLib
                .callbackDelegate
                .clickLogInterfaceResult
                ?.onResponse(parsed)
            OPEN_TASK_EVENT_LOG -> tidAuthLib
                .callbackDelegate
                .eventLogInterfaceResult
                ?.onResponse(parsed)
            "refreshAccessToken" -> {
                // A missing key gives a null token, which is still passed on to the validation
                // call.
                val accessToken = parsed?.get(ACCESS_TOKEN)?.toString()
                tidAuthLib.checkTokenValidation(
                    context,
                    accessToken,
                    TokenRefreshCallback(this)
                )
            }
        }
    }

    /**
     * The default map is created fresh on each call, while a map passed in by the caller gains the
     * device-info entry. lastUrl is set at once, even for javascript: URLs, but the load itself
     * runs later on the view's message queue.
     */
    fun load(url: String, header: HashMap<String, String> = HashMap()) {
        lastUrl = url
        TidAuthLib.getInstance(mContext).deviceInfo?.toJson()?.let {
            header.put(HEADER_DEVICE_INFO, it)
        }

        post { loadUrl(url, header) }
    }

    fun setOnUrlEvent(onUrlEvent: UrlLoadInterface?) {
        urlLoadListener = onUrlEvent
    }

    /**
     * JavaScript 인터페이스를 통해 명령 전송
     */
    fun sendJavaScriptInterface(script: String?) {
        if (script.isNullOrEmpty()) return
        // Unlike load, this runs immediately, sends no headers and leaves lastUrl unchanged.
        loadUrl(script)
    }

    /**
     * IVI User Agent 활성화
     */
    fun enableUserIVI() {
        this.settings.apply {
            // Each call appends the suffix again, so calling twice adds it twice.
            userAgentString += IVI_USER_AGENT
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        job?.cancel() // Cancelling the job as soon as the view [onDetachedFromWindow]
        job = null
    }

    override fun destroy() {
        // A cancelled scope cannot start new coroutines, so nothing may launch in it after
        // destroy.
        scope.cancel() // Cleaning up remaining coroutines
        clearHistory()
        removeAllViews()
        super.destroy()
    }


    companion object {
        const val HEADER_DEVICE_INFO = "tid-device-info"
        const val ACCESS_TOKEN = "access_token"

        // URL Pattern Types
        const val TYPE_RESOURCE = "RESOURCE"
        const val TYPE_LOGIN = "LOGIN"
        const val TYPE_REOPEN_INAPP = "REOPEN_INAPP"
        const val TYPE_UNKNOWN = "UNKNOWN"

        const val OPEN_TASK_EVENT_LOG = "eventLog"
        const val OPEN_TASK_CLICK_LOG = "clickLog"
        const val CLOSE_WEB_VIEW = "closeWebview"
        const val OPEN_BROWSER = "openbrowser://"
        const val EXTERNAL_BROWSER = "externalbrowser://"
        const val IVI_USER_AGENT = ";In-Vehicle automotive;oidc-qr"
        const val TASK_TEL: String = "tel:"
        const val TASK_SMS: String = "sms:"
        const val TASK_MAIL: String = "mailto:"
        const val MAIL_TYPE: String = "message/rfc822"
    }
}
