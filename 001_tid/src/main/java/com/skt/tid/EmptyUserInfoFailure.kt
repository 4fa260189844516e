/*
 * When invoked, fails the held UserInfoResult with ERROR_EMPTY_RESULT; userInfoCoroutine uses it
 * for its empty-result cases.
 */
package com.skt.tid

import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.view.UserInfoResult

internal class EmptyUserInfoFailure(private val result: UserInfoResult) : () -> Unit {
    override fun invoke() {
        result.onFailure(ErrorResponse.Code.ERROR_EMPTY_RESULT.errorResponse)
    }
}
