/*
 * Reports a failed authorization to the caller's AuthFailResult, choosing the callback by its
 * type.
 */
package com.skt.tid.core

import com.skt.tid.network.response.AuthResult
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.view.AuthFailResult
import com.skt.tid.view.WebResult

class NotifyAuthFailure(
    private val authFailResult: AuthFailResult,
    private val errorResponse: ErrorResponse?,
) {
    suspend fun execute() {
        when (authFailResult) {
            is WebResult -> {
                // The first parameter keeps its default value
                authFailResult.onResponse(
                    error = errorResponse,
                )
            }
            else -> {
                // Non-web callbacks get the given error, or when it is null the internalError of a
                // fresh AuthResult.
                authFailResult.onFailure(
                    (errorResponse ?: AuthResult().internalError)
                )
            }
        }
    }
}
