/*
 * Converts an uncaught coroutine exception into an ErrorResponse and reports it to the wrapped
 * TidExceptionHandler. It sits in the coroutine context under the CoroutineExceptionHandler key.
 * It maps known SDK, IO and JSON exceptions to codes, sends every non-IO failure to the error log
 * with the handler's request parameters and log tag, and then always calls handler.sendFailResult.
 */
package com.skt.tid.exception

import com.google.gson.JsonSyntaxException
import com.skt.tid.network.response.AuthResult
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.utils.sendErrorLog
import java.io.IOException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class TidCoroutineExceptionHandler(val handler: TidExceptionHandler) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Any throwable that no branch here matches falls back to AuthResult().internalError.
        val errorResponse = when (exception) {
            is TidEncryptException -> ErrorResponse.Code.ERROR_ENCRYPT.errorResponse
            is TidDecryptException -> ErrorResponse.Code.NO_TOKEN.errorResponse
            is TidEmptyResultException -> ErrorResponse.Code.ERROR_EMPTY_RESULT.errorResponse
            is TidInvalidResultException -> ErrorResponse.Code.ERROR_INVALID_RESULT.errorResponse
            is TidLoadCustomTabException -> ErrorResponse.Code.ERROR_LOAD_CUSTOM_TAB.errorResponse
            is TidInvalidUrlException ->
                ErrorResponse.Code.ERROR_INVALID_LOGIN_URL.errorResponse
            is IOException -> ErrorResponse.Code.HTTP_IO_EXCEPTION.errorResponse
            is JsonSyntaxException -> ErrorResponse.Code.ERROR_JSON_FORMAT.errorResponse
            else -> AuthResult().internalError
        }

        // IO failures reach the caller but are not sent to the error log, and a missing error code
        // is logged as "1000".
        if (!ErrorResponse.Code.HTTP_IO_EXCEPTION.equalsCode(errorResponse.errorCode)) {
            val requestParams = handler.requestBuilder?.queryParams
            sendErrorLog(
                handler.context,
                exception,
                requestParams,
                handler.logTag,
                errorResponse.errorCode ?: "1000",
                coroutineContext = context
            )
        }
        // This runs for every exception, after any logging, and reports to the handler's callback.
        handler.sendFailResult(errorResponse, handler.callback)
    }
}
