/*
 * Hosts the SDK's WebView and routes whatever the page reports back to the app. initViews inflates
 * the layout and attaches the JS bridge, the URL listener, the server-error listener and the
 * custom-tab listener. It then builds the first load from the launching intent: the URL, a Bearer
 * header and user-agent parameters. Bridge calls that pass through WebViewResultDispatcher end in
 * deliverResult, which sets isResultSent and picks one of the callbacks held by TidAuthLib's
 * callbackDelegate. onDestroy reads that flag to send a user-cancel close when the activity goes
 * away without any result.
 */
package com.skt.tid.view.webview

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.view.WindowInsetsControllerCompat
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.skt.tid.TidAuthLib
import com.skt.tid.databinding.ActivityTidAuthWebViewBinding
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.utils.SdkMonitor
import com.skt.tid.view.custom.CustomTabListener
import com.skt.tid.view.custom.ServerErrorListener
import com.skt.tid.utils.countOccurrences
import com.skt.tid.view.EdgeToEdgeActivity
import com.skt.tid.view.vo.WebProcessResult

/**
 * SDK WebView 호스팅 Activity.
 */
open class TidAuthWebViewActivity : EdgeToEdgeActivity() {

    /**
     * Set in initViews; BackPressCallback and the bridge's openTask reach the WebView through it,
     * so any access before initViews throws UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityTidAuthWebViewBinding

    /**
     * Registered in onCreate; its result handler only acts on RESULT_OK and the "action" extra.
     */
    lateinit var activityLauncher: ActivityResultLauncher<Intent>
    /**
     * Lazy, so the bridge and its dispatcher are built on first use in initListeners, with this
     * activity as the dispatcher's host.
     */
    val jsBridge: WebViewJsBridge by lazy {
        WebViewJsBridge(WebViewResultDispatcher(this))
    }
    private val backPressCallback = BackPressCallback(this)

    /**
     * True between onResume and onPause.
     */
    internal var isActivityResumed = false
    /**
     * Never reset once set, so a second deliverResult still counts and onDestroy skips the cancel
     * result.
     */
    internal var isResultSent = false

    /**
     * 결과 전달 + 필요 시 Activity 종료.
     * 결과 전달 여부는 onDestroy 에서 취소 결과 전달 판단에 사용.
     */
    fun deliverResult(resultType: WebViewResultType?, jsonData: String?, shouldCloseActivity: Boolean) {
        // Set before any branch returns, so every path through this method counts as a delivered
        // result.
        isResultSent = true

        // finish() only schedules teardown; the callbacks below still run in this call, and the
        // later onDestroy sees isResultSent already true.
        if (shouldCloseActivity) {
            finish()
        }

        val result = WebProcessResult(resultType, jsonData)

        when (resultType) {
            // Resource results go only to the present callback and skip all routing below.
            WebViewResultType.WEBVIEW_RESOURCE_RESULT -> {
                TidAuthLib.getInstance(this).callbackDelegate.presentWebInterfaceResult?.onResult(result)
                return
            }
            else -> {}
        }

        // error=1500 응답은 CustomTab 콜백으로만 전달
        if (resultType == WebViewResultType.APPVIEW_MAIN_LOGIN_RESULT &&
            jsonData != null && jsonData.contains("error=1500")
        ) {
            // A main-login result containing "error=1500" reaches only the custom-tab callback,
            // never the WebView callback.
            notifyCustomTab(resultType, jsonData)
            return
        }

        // WebView 콜백이 없으면 CustomTab 콜백으로 전달
        val webViewResult = TidAuthLib.getInstance(this).callbackDelegate.webViewInterfaceResult
        // The elvis branch runs when the safe call yields null, which includes a missing
        // webViewInterfaceResult; in that case the custom-tab callback gets the result instead.
        webViewResult?.onResult(result)
            ?: notifyCustomTab(resultType, jsonData)

        // 닫기 시 WebView / CustomTab 콜백이 모두 없으면 present 콜백으로 전달
        if (resultType == WebViewResultType.WEBVIEW_MAIN_CLOSE) {
            // When the WebView callback is absent, notifyCustomTab has already run; the present
            // callback is used only if the custom-tab callback is absent too.
            if (TidAuthLib.getInstance(this).callbackDelegate.webViewInterfaceResult == null &&
                TidAuthLib.getInstance(this).callbackDelegate.customTabInterfaceResult == null
            ) {
                TidAuthLib.getInstance(this).callbackDelegate.presentWebInterfaceResult?.onResult(result)
            }
        }
    }

    /** CustomTap(AppLink 돌아오기) 전송. data 에 `?` 가 2개 이상이면 첫 `?` 이후 문자열만 전달. */
    private fun notifyCustomTab(resultType: WebViewResultType?, jsonData: String?) {
        // Without a custom-tab callback nothing is sent.
        val customResult =
            TidAuthLib.getInstance(this).callbackDelegate.customTabInterfaceResult ?: return
        val safeData = jsonData ?: ""
        // With "a?b?c" there are two '?' characters, the first is at index 1, and the callback
        // gets "b?c"; with one or no '?' the data, including null, passes unchanged.
        if (countOccurrences(safeData, '?') > 1) {
            val firstQueryStartIdx = jsonData!!.indexOf("?")
            val filteredData = jsonData.substring(firstQueryStartIdx + 1, jsonData.length)
            customResult.onResult(WebProcessResult(resultType, filteredData))
        } else {
            customResult.onResult(WebProcessResult(resultType, jsonData))
        }
    }

    /** JS 브릿지 · WebView 콜백 바인딩. */
    private fun initListeners() {
        // Page scripts reach the bridge's @JavascriptInterface methods under the global name
        // AndroidAppSSO.
        binding.webView.addJavascriptInterface(jsBridge, "AndroidAppSSO")
        binding.webView.setOnUrlEvent(WebViewUrlLoadListener(this))
        // Any server error reported by the WebView makes the toolbar with its close button
        // visible.
        binding.webView.serverErrorListener = ServerErrorListener { state ->
            showContainer(this, state)
        }
        binding.webView.customTabListener = CustomTabListener { url ->
            openCustomTab(this, url)
        }
    }

    /** Intent null / 빈 URL / JSON 문자열 / 유효한 로그인 URL 분기 후 WebView load. */
    private fun loadUrlFromIntent() {
        // Without an intent the activity closes with an error=9999 close result.
        if (intent == null) {
            deliverResult(WebViewResultType.WEBVIEW_MAIN_CLOSE, "error=9999&error_description=알 수 없는 오류", true)
            return
        }
        val loadUrl = intent.getStringExtra("INTENT_LOAD_URL")
        // Null or empty values are rejected, and so is any value that parses as a JSON object or
        // array, such as {"a":1}. A parse failure yields false, so an ordinary URL continues.
        if (loadUrl.isNullOrEmpty() || runCatching {
                val element = JsonParser.parseString(loadUrl)
                element.isJsonObject || element.isJsonArray
            }.getOrDefault(false)
        ) {
            deliverResult(WebViewResultType.APPVIEW_INVALID_LOGIN_URL, null, true)
            return
        }

        val token = intent.getStringExtra("INTENT_TOKEN")
        if (intent.getBooleanExtra("INTENT_USE_IVI", false)) binding.webView.enableUserIVI()

        SdkMonitor.d("Load Url:$loadUrl")

        // On API 33 and later the typed overload is used. On both paths a missing extra or a
        // non-map value gives an empty map.
        @Suppress("UNCHECKED_CAST")
        val authParams: HashMap<String, String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra("INTENT_AUTH_PARAMS", HashMap::class.java) as? HashMap<String, String> ?: hashMapOf()
        } else {
            intent.getSerializableExtra("INTENT_AUTH_PARAMS") as? HashMap<String, String> ?: hashMapOf()
        }

        // URL 쿼리 파라미터 추출
        val uri = Uri.parse(loadUrl)
        val queryTheme = uri.getQueryParameter("theme")

        // A dark theme is applied before the load, so the page does not appear on a light
        // background first.
        if (queryTheme == "dark") {
            applyDarkBackground()
        }

        val queryOrientation = uri.getQueryParameter("orientation")

        // Query values overwrite the same keys taken from the intent extras.
        if (queryTheme != null) {
            authParams["theme"] = queryTheme
        }
        if (queryOrientation != null) {
            authParams["orientation"] = queryOrientation
        }

        // userAgent 설정
        if (authParams.isNotEmpty()) {
            val iviPrefix = "; ivi_params/"
            val iviValue = Gson().toJson(authParams)

            var currentUserAgent = binding.webView.settings.userAgentString
            currentUserAgent += iviPrefix + iviValue
            binding.webView.settings.userAgentString = currentUserAgent
            SdkMonitor.d("userAgent=>" + binding.webView.settings.userAgentString)
        }

        val headers = HashMap<String, String>()
        // Without a token the headers map stays empty.
        if (token != null) headers["Authorization"] = "Bearer $token"
        binding.webView.load(loadUrl, headers)

        // 자동완성 비활성화
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The decor view and all its descendants are excluded from autofill.
            window.decorView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        }
    }

    /**
     * Dark 모드 배경색 일괄 적용.
     * window/root/WebView 3곳 모두 검정색으로 덮어씁니다.
     */
    private fun applyDarkBackground() {
        // Any failure while coloring is logged and ignored, so loading continues.
        try {
            window.setBackgroundDrawable(ColorDrawable(Color.BLACK))
            binding.root.setBackgroundColor(Color.BLACK)
            binding.webView.setBackgroundColor(Color.BLACK)

            // 상태바/네비게이션바 아이콘 색상도 어둡게 변경 (선택 사항)
            val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
            windowInsetsController.isAppearanceLightStatusBars = false
            windowInsetsController.isAppearanceLightNavigationBars = false
        } catch (e: Throwable) {
            SdkMonitor.d("applyDarkBackground failed: ${e.message}")
            // 배경 색상 설정 실패 시 로그만 남기고 진행
        }
    }

    /** 사용자 취소(USER_CANCEL) 에러 응답으로 WEBVIEW_MAIN_CLOSE 결과 전달. */
    fun closeWithCancel(shouldCloseActivity: Boolean) {
        val error = ErrorResponse.Code.USER_CANCEL
        // Builds "error=<code>&error_description=<message>" from the USER_CANCEL code.
        val errorResponse = "error=${error.code}&error_description=${error.message}"
        deliverResult(WebViewResultType.WEBVIEW_MAIN_CLOSE, errorResponse, shouldCloseActivity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // 멀티 프로세스에서 WebView 데이터 디렉터리 분리 (레이아웃의 WebView 생성 전, 프로세스당 한 번만 가능)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Only in a process whose name differs from the package name. setDataDirectorySuffix
            // must run before any WebView exists in the process, and runCatching absorbs the
            // exception thrown when that is too late.
            if (packageName != Application.getProcessName())
                runCatching { WebView.setDataDirectorySuffix(Application.getProcessName()) }
        }
        super.onCreate(savedInstanceState)

        // Registered in onCreate because result launchers must be registered before the activity
        // is started.
        activityLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // "back" steps back in WebView history or cancels once at the first page; "close"
                // always cancels; any other action is ignored.
                val returnAction = result.data?.getStringExtra("action")
                when (returnAction) {
                    "back" -> {
                        if (binding.webView.canGoBack()) {
                            binding.webView.goBack()
                        } else {
                            closeWithCancel(shouldCloseActivity = true)
                        }
                    }
                    "close" -> {
                        closeWithCancel(shouldCloseActivity = true)
                    }
                    else -> {}
                }
            }
        }

        // Bound to this lifecycle, so back presses run the page's historyBack() instead of
        // finishing the activity.
        onBackPressedDispatcher.addCallback(this, backPressCallback)
    }

    override fun initViews() {
        val inflater = layoutInflater
        binding = ActivityTidAuthWebViewBinding.inflate(inflater, null, false)
        setContentView(binding.root)

        binding.ivCloseBtn.setOnClickListener {
            closeWithCancel(shouldCloseActivity = true)
        }

        initListeners()
        // Runs after initListeners so the bridge and listeners are attached before the first page
        // loads.
        loadUrlFromIntent()
    }

    override fun onResume() {
        super.onResume()
        binding.webView.onResume()
        isActivityResumed = true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent is only stored; nothing is reloaded.
        setIntent(intent)
    }

    override fun onPause() {
        binding.webView.onPause()
        isActivityResumed = false
        super.onPause()
    }

    override fun onDestroy() {
        // 결과 전달 없이 종료되는 경우 취소 결과 전달 (구성 변경으로 다시 만들어지는 경우 제외)
        if (!isResultSent && !isChangingConfigurations) {
            // The activity is already finishing here, so only the callbacks are notified.
            closeWithCancel(shouldCloseActivity = false)
        }
        // Destroyed after the cancel result is sent, so no more page callbacks arrive.
        binding.webView.destroy()
        super.onDestroy()
    }

    companion object {
        @JvmField
        var sInstanceCount = 0

        /** Chrome Custom Tabs 로 URL 열기. */
        fun openCustomTab(activity: TidAuthWebViewActivity, url: String) {
            // Opens the URL in a Custom Tab with default styling.
            CustomTabsIntent.Builder().build().launchUrl(activity, Uri.parse(url))
        }

        /** Tool Bar (닫기 버튼) 표시. */
        fun showContainer(activity: TidAuthWebViewActivity, state: Int) {
            // The state argument does not change the result; the toolbar is simply made visible.
            activity.binding.layoutToolBar.visibility = View.VISIBLE
        }
    }
}
