/*
 * Turns an uncaught coroutine exception from the login flow into an ErrorResponse, logs it, and
 * passes that response with the stored callback to sendFailResult. createCoroutineContext pairs a
 * CoroutineName with the handler, so any coroutine started with that context reports failures
 * here. logTag and requestBuilder are read only when an exception arrives, so set them before
 * launching for them to appear in the log.
 */
package com.skt.tid.exception

import android.content.Context
import com.google.gson.JsonSyntaxException
import com.skt.tid.network.builder.AuthorizeRequestBuilder
import com.skt.tid.network.response.AuthResult
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.utils.sendErrorLog
import com.skt.tid.view.AuthFailResult
import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName

class TidExceptionHandler(
    val context: Context,
    val callback: AuthFailResult,
    var contextName: String,
    val sendFailResult: (ErrorResponse, AuthFailResult) -> Unit
) {
    /** 예외 종류에 따라 ErrorResponse로 변환하여 에러 로그 전송 후 실패 결과 전달 */
    private val exceptionHandler = CoroutineExceptionHandler { coroutineContext, throwable ->
        val logTag = logTag
        val requestBuilder = requestBuilder

        // The custom exceptions map to their own codes; any type not listed falls to
        // AuthResult().internalError.
        val errorResponse = when (throwable) {
            is TidEncryptException -> ErrorResponse.Code.ERROR_ENCRYPT.errorResponse
            is TidDecryptException -> ErrorResponse.Code.NO_TOKEN.errorResponse
            is TidEmptyResultException -> ErrorResponse.Code.ERROR_EMPTY_RESULT.errorResponse
            is TidInvalidResultException -> ErrorResponse.Code.ERROR_INVALID_RESULT.errorResponse
            is TidLoadCustomTabException -> ErrorResponse.Code.ERROR_LOAD_CUSTOM_TAB.errorResponse
            is TidInvalidUrlException -> ErrorResponse.Code.ERROR_INVALID_LOGIN_URL.errorResponse
            is IOException -> ErrorResponse.Code.HTTP_IO_EXCEPTION.errorResponse
            is JsonSyntaxException -> ErrorResponse.Code.ERROR_JSON_FORMAT.errorResponse
            else -> AuthResult().internalError
        }

        // IO Exception은 로그를 전송하지 않음.
        if (ErrorResponse.Code.HTTP_IO_EXCEPTION.equalsCode(errorResponse.errorCode).not()) {
            // An error response without a code is logged as "1000".
            sendErrorLog(
                context,
                throwable,
                requestBuilder?.queryParams,
                logTag,
                errorResponse.errorCode ?: "1000",
                coroutineContext = coroutineContext
            )
        }
        // Runs for every exception, including the IO ones that skip logging.
        sendFailResult(errorResponse, callback)
    }

    /** name이 null이면 contextName을 사용하여 CoroutineContext를 생성하는 Method */
    fun createCoroutineContext(name: String?): CoroutineContext =
        CoroutineName(name ?: this.contextName) + exceptionHandler

    internal var logTag: String? = null
    internal var requestBuilder: AuthorizeRequestBuilder? = null
}
