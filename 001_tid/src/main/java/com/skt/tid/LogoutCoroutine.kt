/*
 * Suspending logout step that passes the library's clientId, the context, the result callback and
 * the exception handler to AuthRepository.requestLogout; it returns nothing itself.
 */
package com.skt.tid

import android.content.Context
import com.skt.tid.exception.TidExceptionHandler
import com.skt.tid.network.AuthRepository
import com.skt.tid.view.AuthLogoutResult

internal suspend fun logoutCoroutine(
    context: Context,
    authLib: TidAuthLib,
    logoutResult: AuthLogoutResult,
    exceptionHandler: TidExceptionHandler,
) {
    val clientId = authLib.clientId
    AuthRepository().requestLogout(
        context,
        clientId,
        logoutResult,
        exceptionHandler,
    )
}
