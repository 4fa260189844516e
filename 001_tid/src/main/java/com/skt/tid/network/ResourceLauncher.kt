package com.skt.tid.network

import android.content.Context
import com.skt.tid.TidAuthLib
import com.skt.tid.model.TokenMigrator
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.utils.extension.urlEncode
import com.skt.tid.view.ResourceResult
import kotlinx.coroutines.launch

/**
 * 인증이 필요한 리소스를 호출한다.
 */
class ResourceLauncher(
    val authLib: TidAuthLib
) {

    /**
     * 리소스 호출
     * @param context Activity context (토큰 저장소 접근에 필요)
     * @param callback 결과 콜백
     * @param uri 호출할 리소스 URI
     * @param method HTTP 메서드
     * @param body 요청 바디 (nullable)
     * @param serverUrl 서버 URL (기본값: 현재 설정된 환경)
     */
    fun launchForResource(
        context: Context,
        callback: ResourceResult,
        uri: String,
        method: String,
        body: String?,
        serverUrl: String = AuthRepository.apiUrl,
        forceRefresh: Boolean = false
    ) {
        // Fails synchronously with NO_CLIENT_ID before any coroutine is launched.
        if (authLib.isInitializationFailed(context)) {
            callback.onFailure(ErrorResponse.Code.NO_CLIENT_ID.errorResponse)
            return
        }

        val tidExceptionHandler = authLib.getTidExceptionHandler(context, "launchForResource", callback)

        // Token loading and the request run on the IO scope, off the caller's thread; exceptions
        // go through tidExceptionHandler, which was given the callback.
        authLib.scopeIO.launch(tidExceptionHandler.createCoroutineContext(null)) {
            val tokenInfo = TokenMigrator.loadToken(context)

            val authResult = AuthRepository().requestResource(
                context,
                authLib.clientId,
                uri,
                tokenInfo,
                method,
                body,
                tidExceptionHandler,
                isTokenExpiryCheckUnnecessary = forceRefresh,
                url = serverUrl
            )

            authLib.sendResult(authResult, callback, false)
        }
    }

    companion object {
        /** 값을 URL 인코딩한 쿼리 문자열을 path 뒤에 붙인다. */
        fun appendQueryParams(path: String, params: Map<String, String>?): String {
            // A null or empty map returns path unchanged, with no trailing "?".
            if (params.isNullOrEmpty()) return path
            // Only values are URL-encoded; keys are appended as-is, e.g. "/r" with {a=1, b=2}
            // gives "/r?a=1&b=2".
            return path + "?" + params.entries.joinToString("&") { (key, value) ->
                "$key=${value.urlEncode()}"
            }
        }
    }
}
