/*
 * Runs the authorization-code step of a login: the repository processes the authorize request with
 * the login's code verifier, the auth service state is reset, and the result is then passed to
 * HandleAuthResult on the Main dispatcher.
 */
package com.skt.tid.core

import android.content.Context
import com.skt.tid.exception.TidExceptionHandler
import com.skt.tid.network.AuthRepository
import com.skt.tid.network.builder.AuthorizeRequestBuilder
import com.skt.tid.network.request.LoginRequestData
import com.skt.tid.view.AuthFailResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AuthorizeCodeCoroutine(
    private val context: Context,
    private val authorizeRequestBuilder: AuthorizeRequestBuilder,
    private val loginRequestData: LoginRequestData,
    private val exceptionHandler: TidExceptionHandler,
    private val authViewController: AuthService,
    private val authFailResult: AuthFailResult,
) {
    /**
     * Suspends across the network call and the switch to Main, so it must be called from a
     * coroutine; the result step always gets isSuccess = false.
     */
    suspend fun execute() {
        val authResult = AuthRepository().processAuthorizeWithCode(
            context,
            authorizeRequestBuilder,
            loginRequestData.codeVerifier,
            exceptionHandler
        )

        // Reset runs on the current dispatcher; only the result handling moves to Main
        authViewController.resetState()

        withContext(Dispatchers.Main) {
            HandleAuthResult(
                authViewController,
                authResult,
                authFailResult,
                isSuccess = false
            ).execute()
        }
    }
}
