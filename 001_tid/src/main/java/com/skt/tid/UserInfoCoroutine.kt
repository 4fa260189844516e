/*
 * Fetches user info for the stored token, and each path ends in one call on userInfoResult. With
 * no stored token it fails with NO_TOKEN before any request. A successful reply with usable fields
 * yields a TidUserInfo, and the remaining cases yield the reply's error or ERROR_EMPTY_RESULT.
 */
package com.skt.tid

import android.content.Context
import com.skt.tid.exception.TidExceptionHandler
import com.skt.tid.model.TokenMigrator
import com.skt.tid.network.AuthRepository
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.TidUserInfo
import com.skt.tid.view.UserInfoResult

internal suspend fun userInfoCoroutine(
    context: Context,
    userInfoResult: UserInfoResult,
    authLib: TidAuthLib,
    exceptionHandler: TidExceptionHandler,
) {
    val tokenInfo = TokenMigrator.loadToken(context)
    if (tokenInfo == null) {
        userInfoResult.onFailure(ErrorResponse.Code.NO_TOKEN.errorResponse)
        return
    }

    val clientId = authLib.clientId
    val result = AuthRepository().requestUserInfo(
        context,
        clientId,
        tokenInfo,
        exceptionHandler,
    )

    val emptyResultFailure = EmptyUserInfoFailure(userInfoResult)

    if (result.isSuccess) {
        // Null values are dropped before the emptiness check, so {a=null} fails as empty while
        // {a=null, b=x} becomes a TidUserInfo holding only b.
        result.tokenInfo?.userInfo?.mapNotNull { (k, v) -> if (v != null) k to v else null }?.toMap()
            ?.run {
                if (isEmpty()) emptyResultFailure()
                else userInfoResult.onResponse(TidUserInfo(this))
            } ?: run {
            emptyResultFailure()
        }
    } else {
        // A failed result that carries no errorResponse is also reported as ERROR_EMPTY_RESULT.
        result.errorResponse?.let(userInfoResult::onFailure) ?: emptyResultFailure()
    }
}
