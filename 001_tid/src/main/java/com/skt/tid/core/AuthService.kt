package com.skt.tid.core

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri

import androidx.browser.customtabs.CustomTabsIntent

import com.skt.tid.TidAuthLib
import com.skt.tid.logoutCoroutine
import com.skt.tid.serviceListRequest
import com.skt.tid.userInfoCoroutine
import com.skt.tid.network.builder.AuthorizeRequestBuilder
import com.skt.tid.view.AuthLogoutResult
import com.skt.tid.view.UserInfoResult
import kotlin.coroutines.CoroutineContext
import com.skt.tid.constants.AuthorizeConstants
import com.skt.tid.constants.LoginType
import com.skt.tid.exception.TidExceptionHandler
import com.skt.tid.exception.TidInvalidUrlException
import com.skt.tid.exception.TidLoadCustomTabException
import com.skt.tid.exception.TidWebViewInitializationException
import com.skt.tid.network.AuthRepository
import com.skt.tid.network.request.LoginRequestData
import com.skt.tid.network.response.AuthResult
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.getAuthInfo
import com.skt.tid.network.response.getTokenInfo
import com.skt.tid.utils.Debug
import com.skt.tid.utils.sendErrorLog
import com.skt.tid.utils.sendSuccessLog
import com.skt.tid.utils.checkSystemWebViewEnabled
import com.skt.tid.utils.extension.urlDecode
import com.skt.tid.view.AuthFailResult
import com.skt.tid.view.AuthInfoResult
import com.skt.tid.view.AuthLoginResult
import com.skt.tid.view.ILoginResult
import com.skt.tid.view.ResourceResult
import com.skt.tid.view.TokenInfoResult
import com.skt.tid.view.WebResult
import com.skt.tid.view.customtab.CustomTabManager
import com.skt.tid.view.vo.WebProcessResult
import com.skt.tid.view.webview.TidAuthWebViewActivity
import com.skt.tid.view.webview.WebViewResultType

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * TID 인증/자원 호출 전체 흐름을 오케스트레이션하는 서비스 클래스입니다.
 *
 * [AuthService]는 WebView 인증, Custom Tab 로그인, 토큰 복원 결과 처리 및 콜백 결과 전달을 담당합니다.
 */
class AuthService(internal val authLib: TidAuthLib) {
    /**
     * Read by launchCustomTab and cleared by resetState and createCustomTab. A null value makes
     * launchCustomTab fall back to WebView instead of opening a Custom Tab.
     */
    internal val customTabsIntent = AtomicReference<CustomTabsIntent?>()
    /**
     * Set only when a browser package was resolved in startLogin. launchCustomTab awaits it and
     * falls back to WebView when it yields null.
     */
    internal var pendingApiRequest: Deferred<WarmupResult?>? = null
    internal var customTab: CustomTabManager? = null

    /**
     * 요청 URL을 디코딩해 경로와 쿼리 파라미터로 나눈 뒤 Resource GET 요청을 보냅니다.
     *
     * 쿼리 파라미터 값이 없으면 빈 문자열로 전달합니다.
     */
    fun requestResource(requestUrl: String, callback: ResourceResult) {
        // The URL is decoded before parsing. For example, "/v1/me?a=1&a=2&b" gives path "/v1/me"
        // and params {a="1", b=""}. Only the first value of a repeated key is kept.
        val decodeUrl = requestUrl.urlDecode()
        val uri = Uri.parse(decodeUrl)
        val apiPath = uri.path ?: ""
        val queryParam = uri.queryParameterNames.associateWith {
            uri.getQueryParameter(it) ?: ""
        }
        authLib.requestGet(apiPath, queryParam, callback)
    }

    /**
     * 로그인/SDK 간의 임시 상태값을 정리합니다.
     *
     * 완료 상태로 표시하고, Custom Tab 연결을 해제하며 보관 중인 Custom Tab 인텐트를 비웁니다.
     */
    fun resetState() {
        // The flow is marked completed before the Custom Tab is torn down, so the state is final
        // even if disconnect fails.
        this.authLib.mIsCompleted = true
        this.customTab?.unbind()
        this.customTab = null
        this.customTabsIntent.set(null)
    }

    /**
     * 상태를 정리한 뒤 메인 스코프에서 실패 결과를 콜백으로 전달.
     *
     * @param response 서버/내부에서 파싱된 오류 정보.
     * @param callback 실패를 전달할 콜백 인스턴스 - 로그인, User API, Resource API 등의 타입별 콜백 객체.
     */
    fun notifyFailure(response: ErrorResponse?, callback: AuthFailResult) {
        resetState()
        authLib.scopeMain.launch {
            NotifyAuthFailure(callback, response).execute()
        }
    }

    /**
     * 로그인/토큰 결과를 타입별 콜백으로 분기하여 전달.
     * - 로그인/토큰 계열 콜백이면 토큰 정보를 TokenInfoResult/AuthInfoResult용으로 변환해 전달.
     *   토큰 정보가 없으면 NO_TOKEN 실패를 전달.
     * - ILoginResult에는 result 문자열, ResourceResult에는 resultMap, WebResult에는 문자열로 변환한 유저 정보를 전달.
     * - 그 외 콜백에는 errorResponse(없으면 internalError)를 실패로 전달.
     *
     * @param authResult 로그인/Resource 처리 결과로 전달된 데이터 전송객체(DTO).
     * @param callback 콜백 전달 대상 객체.
     * @param isRestore 토큰 복원 성공인 경우 true.
     */
    fun dispatchResult(authResult: AuthResult, callback: AuthFailResult, isRestore: Boolean) {
        if (callback is AuthLoginResult || callback is AuthInfoResult || callback is TokenInfoResult) {
            //add restoreType to log successful restore login
            if (isRestore) {
                // The RESTORE_TYPE entry is added only when user info exists. The map is replaced
                // with a copy that has the entry, not changed in place.
                val userInfo = authResult.tokenInfo?.userInfo
                if (userInfo != null) {
                    authResult.tokenInfo?.userInfo =
                        userInfo + Pair("RESTORE_TYPE", "Blockstore")
                }
                //To log successful restore login
                authLib.getContext(callback)?.apply {
                    sendSuccessLog(
                        this,
                        ErrorResponse.Code.TOKEN_RESTORE_SUCCESS.code.toString(),
                        "01"
                    )
                }
            }

            // The id token is exposed through mCachedIdToken only while the callback runs, and it
            // is cleared right after.
            if (callback is AuthInfoResult) {
                authLib.mCachedIdToken = authResult.tokenInfo?.idToken
                authResult.tokenInfo?.getAuthInfo()?.let {
                    callback.onResponse(it)
                } ?: run {
                    callback.onFailure(ErrorResponse.Code.NO_TOKEN.errorResponse)
                }
                authLib.mCachedIdToken = null
            } else if (callback is TokenInfoResult) {
                authResult.tokenInfo?.getTokenInfo()?.let {
                    callback.onResponse(it)
                } ?: run {
                    callback.onFailure(ErrorResponse.Code.NO_TOKEN.errorResponse)
                }
            }
        } else if (callback is ILoginResult) {
            callback.onResponse(authResult.result ?: "")
        } else if (callback is ResourceResult) {
            @Suppress("UNCHECKED_CAST")
            callback.onResponse(authResult.resultMap as Map<String, Any>?)
        } else if (callback is WebResult) {
            // When there is no user info, a WebResult callback receives no call at all.
            authResult.tokenInfo?.userInfo?.let {
                val userInfo = mutableMapOf<String, String>()
                // CharArray values are turned into their characters. toString() would give the
                // array identity instead of the text.
                it.forEach { entry ->
                    userInfo[entry.key] = when (entry.value) {
                        is CharArray -> String(entry.value as CharArray)
                        else -> entry.value.toString()
                    }
                }
                callback.onResponse(userInfo)
            }
        } else {
            // Any other callback type always receives a failure, using internalError when no
            // errorResponse is present.
            callback.onFailure(authResult.errorResponse ?: authResult.internalError)
        }
        Debug.d("sendResult:$authResult")
    }

    /**
     * WebView 로그인 화면을 시작.
     *
     * \[동작 개요]
     * - WebView 사용 가능 여부(System WebView 존재/활성)를 먼저 확인.
     * - 불가 시 오류 로그를 보내고 `onWebViewResult`로 오류 콜백 전달.
     * - 가능하면 `TidAuthWebViewActivity`를 시작하고 목표 URL/토큰을 Intent로 전달.
     *
     * \[주의사항]
     * - 액티비티 실행 실패는 `runCatching`으로 감싸 `TidInvalidUrlException`으로 던짐.
     * - `Intent.FLAG_ACTIVITY_NEW_TASK`가 없으면 비 Activity Context에서 실행 불가능.
     *
     * @param context 화면 진입 Context.
     * @param path 이동할 URL 또는 로그인 경로.
     * @param token 로그인 토큰 정보가 있는 경우에 존재함.
     */
    fun launchWebView(context: Context, path: String, token: String?) {
        checkSystemWebViewEnabled(context).run {
            // A result of 0 means WebView is usable. Any other code is logged as a two-digit
            // pcode, so 3 becomes "03".
            if (this != 0) {
                sendErrorLog(
                    context,
                    TidWebViewInitializationException(),
                    errorCode = ErrorResponse.Code.ERROR_WEBVIEW_NOT_AVAILABLE.code.toString(),
                    subCode = String.format("%02d", this)
                )
                authLib.callbackDelegate.onWebViewResult(WebProcessResult(WebViewResultType.WEBVIEW_NOT_AVAILABLE))
                // Returns without throwing. The caller learns of the failure only through
                // onWebViewResult.
                return
            }
        }
        runCatching {
            Intent(context, TidAuthWebViewActivity::class.java).apply {
                putExtra("INTENT_LOAD_URL", path)
                if (token != null) {
                    putExtra("INTENT_TOKEN", token)
                }
                // SINGLE_TOP and CLEAR_TOP reuse an existing login activity instead of stacking a
                // new one. NEW_TASK allows starting from a non-Activity context.
                flags =
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(this)
            }
        }.onFailure {
            // The flow is marked completed before rethrowing, so a failed launch does not leave a
            // login pending.
            authLib.mIsCompleted = true
            Debug.exception(it)
            throw TidInvalidUrlException(it)
        }

    }

    fun createCustomTab(context: Context) {
        // The previous manager is disconnected before replacement. The stored intent is cleared so
        // a later launch cannot use one built for the old session.
        customTab?.apply {
            Debug.d("Discarding existing AuthService instance")
            unbind()
        }
        customTab = CustomTabManager(context)
        customTabsIntent.set(null)
    }

    fun createExceptionHandler(context: Context, contextName: String, callback: AuthFailResult) =
        TidExceptionHandler(context, callback, contextName, SendFailResultReference(this))

    /**
     * 로그인 시도 진입.
     *
     * \[동작 개요]
     * - Custom Tab 세션을 생성하고, 브라우저 패키지가 있으면 워밍업/프리페치 단계 예약.
     * - 로그인 콜백을 `LoginResultHandler`로 등록.
     * - `ScopeIO`에서 예외 핸들러를 포함한 코루틴 실행으로 로그인 플로우 위임.
     *
     * @param context 로그인 플로우 진입 Context.
     * @param requestData 로그인 요청 값의 DTO.
     * @param headers API 요청 시 헤더로 사용하기 위한 값.
     * @param display Custom Tab의 표시할 관련 옵션.
     * @param callback 로그인 결과 콜백.
     * @param exceptionHandler 예외 처리 핸들러.
     * @param isSSO 앱 간(App to App) 로그인인 경우 true.
     * @param coroutineContext 로그인 플로우에 전달할 메인 디스패처.
     */
    fun startLogin(
        context: Context,
        requestData: LoginRequestData,
        headers: Map<String, String>?,
        display: AuthorizeConstants.DISPLAY,
        callback: AuthInfoResult,
        exceptionHandler: TidExceptionHandler,
        isSSO: Boolean,
        coroutineContext: MainCoroutineDispatcher,
    ) {
        createCustomTab(context)
        customTab?.takeIf { it.browserPackage.value != null }?.run {
            val apiUrl = AuthRepository.apiUrl
            // Warmup runs on the IO scope alongside the login flow. launchCustomTab awaits its
            // result before deciding how to open the page.
            pendingApiRequest = authLib.scopeIO.async { warmUp(apiUrl) }
        }
        //콜백 생성
        authLib.callbackDelegate.setCustomTabCallback(
            if (isSSO) LoginType.APP_TO_APP_LOGIN else LoginType.ID_PWD_LOGIN,
            LoginResultHandler(this, context, requestData, callback),
            headers
        )
        //로그인 시작
        authLib.scopeIO.launch(exceptionHandler.createCoroutineContext("${exceptionHandler.contextName}/launchForLogin")) {
            launchForLogin(
                context,
                coroutineContext,
                requestData,
                display,
                headers,
                exceptionHandler,
                isSSO,
                callback
            )
        }
    }

    /**
     * Custom Tab 실행, 사용 불가 시 WebView 폴백.
     *
     * \[동작 개요]
     * - Custom Tab이 사용 가능한지 확인.
     *   예시: 브라우저 패키지 존재, 서비스 바인딩 여부, 프리페치 결과 존재.
     * - 사용 가능하면 Custom Tab 인텐트를 생성해 실행.
     * - 불가능하면 WebView 기반 로그인으로 폴백.
     *
     * \[주의사항]
     * - 실행 중 발생한 예외는 `TidLoadCustomTabException`으로 감싸 던짐.
     *
     * @param context 로그인 플로우 진입 Context.
     * @param loginUrl 로그인 URL.
     */
    suspend fun launchCustomTab(context: Context, loginUrl: String) {
        //customTabsIntent is available means already available custom tab
        runCatching {
            val packageName = customTab?.browserPackage?.value
            // Suspends until warmup finishes. An exception from warmup is rethrown here and
            // wrapped in TidLoadCustomTabException.
            val extras = pendingApiRequest?.await()
            val customTabManager = customTab
            val intent = customTabsIntent.get()
            // Every condition must hold. If any one is missing, the login opens in WebView
            // instead.
            if (packageName != null && packageName.isNotEmpty() && customTabManager != null &&
                customTabManager.bound && intent != null &&
                extras != null
            ) {
                val customTabIntent = customTabManager.createActivityIntent(loginUrl, intent, InvalidLoginUrlHandler())
                var targetContext = customTabManager.context
                while (targetContext is ContextWrapper) {
                    // Activity를 찾으면 새 태스크 플래그 없이 실행할 수 있음
                    if (targetContext is Activity) break
                    targetContext = targetContext.baseContext
                }
                if (targetContext !is Activity) {
                    customTabIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // Starts from the manager's context. The context parameter is used only for the
                // WebView fallback.
                customTabManager.context.startActivity(customTabIntent)
            } else {
                launchWebView(context, loginUrl, null)
            }
        }.onFailure {
            // A TidInvalidUrlException from the WebView fallback is also wrapped here.
            throw TidLoadCustomTabException(it)
        }
    }

    /** Custom Tab 서비스 연결 */
    fun bindCustomTab(context: Context) = createCustomTab(context)

    /** Custom Tab 워밍업 (세션 생성, URL 프리페치) */
    suspend fun warmUp(apiUrl: String): WarmupResult = CustomTabWarmup(this, apiUrl).execute()

    suspend fun launchForLogin(
        context: Context,
        coroutineContext: CoroutineContext,
        requestData: LoginRequestData,
        display: AuthorizeConstants.DISPLAY,
        params: Map<String, String>?,
        exceptionHandler: TidExceptionHandler,
        isSSO: Boolean,
        callback: AuthFailResult,
    ) = LoginWithContextLambda(coroutineContext, context, this, requestData, display, params, exceptionHandler, isSSO, callback)()

    suspend fun requestJoin(
        context: Context,
        requestData: LoginRequestData,
        params: Map<String, String>?,
        exceptionHandler: TidExceptionHandler,
        coroutineContext: CoroutineContext,
    ) = JoinWithContextLambda(coroutineContext, context, this, requestData, params, exceptionHandler)()

    suspend fun requestTidBiz(
        context: Context,
        requestData: LoginRequestData,
        requiredService: String,
        exceptionHandler: TidExceptionHandler,
        coroutineContext: CoroutineContext,
    ) = TidBizWithContextLambda(coroutineContext, context, this, requestData, requiredService, exceptionHandler)()

    internal suspend fun requestToken(
        context: Context,
        builder: AuthorizeRequestBuilder,
        requestData: LoginRequestData,
        exceptionHandler: TidExceptionHandler,
        callback: AuthFailResult,
    ) = AuthorizeCodeCoroutine(context, builder, requestData, exceptionHandler, this, callback).execute()

    suspend fun fetchUserInfo(context: Context, callback: UserInfoResult, exceptionHandler: TidExceptionHandler) =
        userInfoCoroutine(context, callback, authLib, exceptionHandler)

    suspend fun validateToken(context: Context, accessToken: String, callback: WebResult) =
        TokenRefreshJob(context, accessToken, callback, this).refresh()

    suspend fun runLogout(context: Context, callback: AuthLogoutResult, exceptionHandler: TidExceptionHandler) =
        logoutCoroutine(context, authLib, callback, exceptionHandler)

    fun runWebService(context: Context, serviceType: String, queries: Map<String, String>?, callback: WebResult) =
        serviceListRequest(context, authLib, callback, serviceType, queries)

    suspend fun loadInWebView(context: Context, callback: ILoginResult, path: String) =
        TokenResultLambda(context, this, callback, path)()

    /** 성공/실패를 나누어 결과 전달 */
    suspend fun notifySuccess(authResult: AuthResult, callback: AuthFailResult, isForked: Boolean) =
        HandleAuthResult(this, authResult, callback, isForked).execute()

    fun sendFailResult(errorResponse: ErrorResponse?, callback: AuthFailResult) = notifyFailure(errorResponse, callback)

    companion object{
        /**
         * 실패 결과를 콜백 타입별로 변환해 전달.
         *
         * ResourceResult에는 errorResponse를 응답으로, 그 외 콜백에는 errorResponse(없으면 internalError)를 실패로 전달.
         *
         * @param authResult 로그인/Resource 처리 결과로 전달된 데이터 전송객체(DTO).
         * @param callback 콜백 전달 대상 객체.
         */
        internal fun sendResult(authResult: AuthResult, callback: AuthFailResult) {
            when (callback) {
                is ResourceResult -> {
                    // A ResourceResult receives the failure through onResponse with null data, not
                    // through onFailure.
                    callback.onResponse(
                        null,
                        authResult.errorResponse
                    )
                }

                else -> {
                    callback.onFailure(
                        authResult.errorResponse ?: authResult.internalError
                    )
                }
            }
            Debug.d("sendResult:$authResult")
        }
    }
}
