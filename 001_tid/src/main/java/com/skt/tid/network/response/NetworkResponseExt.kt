/*
 * Turns JSON response bodies into objects: a generic nullable parser, and the conversion of a
 * NetworkResponse into an ErrorResponse.
 */
@file:JvmName("NetworkResponseKt")

package com.skt.tid.network.response

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.skt.tid.exception.TidInvalidResultException

/**
 * Blank input or any parse failure yields null; the reified type lets TypeToken capture generic
 * types such as List<Authenticators>.
 */
inline fun <reified T : Any?> String?.parseJson(gson: Gson = Gson()): T? {
    if (isNullOrBlank()) return null

    return runCatching {
        gson.fromJson<T>(this, object : TypeToken<T>() {}.type)
    }.getOrNull()
}

/**
 * A null response gives an empty ErrorResponse, and code 1003 keeps the HTTP_IO_EXCEPTION message.
 * An empty body gives ERROR_EMPTY_RESULT; otherwise the body is parsed.
 */
fun NetworkResponse?.getErrorResponse(): ErrorResponse {
    if (this == null) {
        return ErrorResponse()
    }
    val internalError = ErrorResponse.Code.HTTP_IO_EXCEPTION
    if (code == internalError.code) {
        return ErrorResponse(code.toString(), internalError.message)
    }
    if (response.isNotEmpty()) {
        // JSON syntax errors are rethrown as they are; any other exception is wrapped in
        // TidInvalidResultException.
        val errorResponse: ErrorResponse? = try {
            Gson().fromJson<ErrorResponse>(response, ErrorResponse::class.java)
        } catch (e: JsonSyntaxException) {
            throw e
        } catch (e: Exception) {
            throw TidInvalidResultException(e)
        }
        return errorResponse!!
    } else {
        return ErrorResponse.Code.ERROR_EMPTY_RESULT.errorResponse
    }
}
