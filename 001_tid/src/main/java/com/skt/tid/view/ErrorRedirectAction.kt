/*
 * Builds the return URL with the error code and message added as query parameters and opens it
 * through the activity whenever this object is invoked as a no-argument function.
 */
package com.skt.tid.view

import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.utils.extension.startSchemeUri
import com.skt.tid.utils.extension.urlEncode

/**
 * 에러 정보를 쿼리로 붙인 반환 URL로 리다이렉션
 */
class ErrorRedirectAction(
    private val activity: TidLoginConfirmActivity,
    private val returnUrl: String,
    private val response: ErrorResponse
) : () -> Unit {
    override fun invoke() {
        redirectToError()
    }

    private fun redirectToError() {
        // The error code fills both the error and error_code parameters.
        val errorCallbackUri =
            "$returnUrl?error=${response.errorCode}&error_description=${response.errorMessage.urlEncode()}&error_code=${response.errorCode}"

        activity.startSchemeUri(errorCallbackUri, null, false)
    }
}
