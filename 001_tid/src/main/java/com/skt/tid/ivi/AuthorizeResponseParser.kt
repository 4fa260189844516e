/*
 * Parses the provider authorize JSON with Gson. A non-empty display field counts as success and
 * sends location to the callback; otherwise the response's own error code and message become the
 * failure.
 */
package com.skt.tid.ivi

import com.google.gson.Gson
import com.skt.tid.ivi.network.AuthorizeResponse
import com.skt.tid.network.response.ErrorResponse

/**
 * AuthorizeResponseParser
 * AuthRepository.requestAuthorizeLoginByProvider 호출결과에 대해 응답 파싱 수행
 */
internal class AuthorizeResponseParser(private val responseJson: String, private val callback: AppToAppLoginCallback) : () -> Unit {
    private fun convertAuthorizeProviderResponse(responseJson: String) {
        Gson().fromJson(responseJson, AuthorizeResponse::class.java).let {
            if (it.display.isNullOrEmpty().not()) {
                // A success reply with a null location reports nothing at all.
                it.location?.run {
                    callback.onResponse(this)
                }
            } else {
                // Copies the server's error code and message unchanged.
                val error = ErrorResponse(errorCode = it.errorCode, errorMessage = it.errorMessage)
                callback.resultHandler.onFailure(error)
            }
        }
    }

    override fun invoke() = convertAuthorizeProviderResponse(responseJson)
}
