/*
 * Refreshes the stored login token on the auth library's IO scope and reports the outcome to the
 * caller's callback. The public entry loads the stored token through TokenMigrator. If one is
 * found, it goes straight to the auto-login launcher; if not, provider apps read the Blockstore
 * and all others fail with NO_TOKEN. The launcher runs the supplied login function and repeats it
 * once with isTokenRefresh true when the result carries an invalid access token. One
 * TidExceptionHandler is shared by every step, and its contextName is changed on the restore path.
 */
package com.skt.tid.utils

import android.content.Context
import com.skt.tid.TidAuthLib
import com.skt.tid.exception.TidBlockstoreApiException
import com.skt.tid.exception.TidExceptionHandler
import com.skt.tid.model.TokenMigrator
import com.skt.tid.network.AuthRepository
import com.skt.tid.network.response.AuthResult
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.TidTokenInfo
import com.skt.tid.network.response.TokenInfo
import com.skt.tid.network.response.isInvalidAccessToken
import com.skt.tid.view.AuthLoginResult
import com.skt.tid.view.TokenInfoResult
import com.skt.tid.view.WebResult
import kotlinx.coroutines.launch

/**
 * Delegate implementing the `refreshToken` flow: log in again with the
 * locally-stored token, or, when there is none and this app is a provider,
 * with a token restored from the Blockstore. If the access token turns out
 * to be invalid, the login is retried once.
 */
internal class TokenRefreshDelegate(private val authLib: TidAuthLib) {
    /**
     * This adapter lets WebResult callers use the TokenInfoResult overload, passing
     * tokenExpiryCheckNeeded false so that the first login attempt already runs with
     * isTokenRefresh true.
     */
    fun refreshToken(
        context: Context,
        callback: WebResult,
    ) {
        refreshToken(
            context,
            object : TokenInfoResult {
                override fun onResponse(tokenInfo: TidTokenInfo) {
                    // Only the access token reaches the WebResult caller, as a map entry under
                    // "access_token".
                    val params = mapOf("access_token" to tokenInfo.accessToken)
                    callback.onResponse(params)
                }

                override fun onFailure(error: ErrorResponse) {
                    // The error is passed through unchanged as the named error argument.
                    callback.onResponse(error = error)
                }
            },
            tokenExpiryCheckNeeded = false,
        )
    }

    fun refreshToken(
        context: Context,
        callback: TokenInfoResult,
        requestUserInfo: Boolean = false,
        tokenExpiryCheckNeeded: Boolean = true,
    ) {
        // This handler is reused by every coroutine and callback in the chain, so its context name
        // and failure reporting follow the whole refresh.
        val exceptionHandler: TidExceptionHandler =
            authLib.getTidExceptionHandler(context, "refreshToken", callback)
        authLib.scopeIO.launch(exceptionHandler.createCoroutineContext(null)) {
            // Whether this is null decides between the local-token path and the Blockstore or
            // NO_TOKEN paths.
            val tokenInfo = TokenMigrator.loadToken(context)

            if (tokenInfo != null) {
                refreshFromLocalToken(
                    context,
                    tokenInfo,
                    callback,
                    exceptionHandler,
                    tokenExpiryCheckNeeded,
                    requestUserInfo,
                    false,
                )
            } else {
                if (TidAuthLib.isProvider) {
                    restoreFromBlockstore(
                        context,
                        callback,
                        exceptionHandler,
                        tokenExpiryCheckNeeded,
                        requestUserInfo,
                    )
                } else {
                    authLib.sendFailResult(ErrorResponse.Code.NO_TOKEN.errorResponse, callback)
                }
            }
        }
    }

    private fun refreshFromLocalToken(
        context: Context,
        tokenInfo: TokenInfo,
        callback: TokenInfoResult,
        exceptionHandler: TidExceptionHandler,
        tokenExpiryCheckNeeded: Boolean,
        requestUserInfo: Boolean,
        isForked: Boolean,
    ) {
        // isForked false marks a token from local storage, so a failed login here skips the
        // restore-failure logging in the launcher.
        launchForAutoLogin(isForked, callback, exceptionHandler, tokenExpiryCheckNeeded) { isTokenRefresh ->
            AuthRepository().progressLogin(
                context,
                authLib.clientId,
                tokenInfo,
                isForked,
                isTokenRefresh,
                exceptionHandler,
                requestUserInfo,
            )
        }
    }

    private fun restoreFromBlockstore(
        context: Context,
        callback: TokenInfoResult,
        exceptionHandler: TidExceptionHandler,
        tokenExpiryCheckNeeded: Boolean,
        requestUserInfo: Boolean,
    ) {
        getBlockstore(context, exceptionHandler, object : AuthLoginResult {
            override fun onResponse(tokenInfo: TokenInfo?) {
                // The restore-success log is sent on every response from the Blockstore read, even
                // when the token it carries is null.
                sendSuccessLog(
                    context,
                    ErrorResponse.Code.TOKEN_RESTORE_SUCCESS.code.toString(),
                    "02",
                )
                if (tokenInfo != null) {
                    // Renames the shared handler, so the launcher's coroutine context becomes
                    // "restoreAccount/launchForAuthLogin" and later errors carry that name.
                    exceptionHandler.contextName = "restoreAccount"
                    refreshFromLocalToken(
                        context,
                        tokenInfo,
                        callback,
                        exceptionHandler,
                        tokenExpiryCheckNeeded,
                        requestUserInfo,
                        true,
                    )
                } else {
                    authLib.sendFailResult(ErrorResponse.Code.NO_TOKEN.errorResponse, callback)
                }
            }

            override fun onFailure(error: ErrorResponse) {
                // Any Blockstore read error reaches the caller as NO_TOKEN, not as the original
                // error.
                authLib.sendFailResult(ErrorResponse.Code.NO_TOKEN.errorResponse, callback)
            }
        })
    }

    private fun launchForAutoLogin(
        isForked: Boolean,
        callback: TokenInfoResult,
        exceptionHandler: TidExceptionHandler,
        tokenExpiryCheckNeeded: Boolean,
        functionProgressLogin: suspend (isTokenRefresh: Boolean) -> AuthResult,
    ) {
        // This is a second launch on scopeIO, nested inside the first one; its context name is
        // read from the handler at this moment.
        authLib.scopeIO.launch(exceptionHandler.createCoroutineContext(exceptionHandler.contextName + "/launchForAuthLogin")) {
            // isTokenRefresh is the inverse of tokenExpiryCheckNeeded: the default true gives
            // false here, and the WebResult overload gives true.
            val result = functionProgressLogin(!tokenExpiryCheckNeeded)
            val isInvalidToken = isInvalidAccessToken(result.errorResponse)

            // Example: the first call with false returns an invalid-access-token error, so the
            // second call runs with true. Its result is sent without isForked and without the
            // restore-failure logging, and there is no third try.
            if (isInvalidToken) {
                // 기존에 발급받은 accessToken이 만료되었다면 재시작 수행
                val result = functionProgressLogin(true)
                authLib.sendResult(result, callback)
            } else {
                // Only a failed login with a Blockstore-restored token reaches this logging;
                // local-token failures go straight to sendResult.
                if (isForked && !result.isSuccess) {
                    authLib.getContext(callback)?.let { context ->
                        sendErrorLog(
                            context,
                            TidBlockstoreApiException(),
                            errorCode = ErrorResponse.Code.TOKEN_RESTORE_FAILURE.code.toString(),
                            subCode = "03",
                        )
                        val errorResponse = result.errorResponse
                        // Only an invalid-token error clears the Blockstore; other restore
                        // failures are logged but leave it untouched.
                        if (errorResponse?.isInvalidToken() == true) {
                            clearBlockstore(context)
                        }
                    }
                }

                // isForked is forwarded only on this path; the retry branch above calls sendResult
                // without it.
                authLib.sendResult(result, callback, isForked = isForked)
            }
        }
    }
}
