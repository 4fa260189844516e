/*
 * Sends results whose error code is not OK to AuthService.sendResult and the rest to
 * dispatchResult.
 */
package com.skt.tid.core

import com.skt.tid.network.response.AuthResult
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.view.AuthFailResult

class HandleAuthResult(
    private val authViewController: AuthService,
    private val authResult: AuthResult?,
    private val authFailResult: AuthFailResult,
    private val isSuccess: Boolean,
) {
    suspend fun execute() {
        // A null result or null error response also fails this check; a null result is then
        // replaced by an empty AuthResult.
        if (authResult?.errorResponse?.errorCode != ErrorResponse.Code.OK.code.toString()) {
            AuthService.sendResult(authResult ?: AuthResult(), authFailResult)
            return
        }

        authViewController.dispatchResult(
            authResult,
            authFailResult,
            isSuccess,
        )
    }
}
