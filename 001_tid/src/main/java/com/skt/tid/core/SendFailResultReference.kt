/*
 * Wraps AuthService.sendFailResult as a two-argument function value, so it can be passed where a
 * function is expected.
 */
package com.skt.tid.core

import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.view.AuthFailResult

class SendFailResultReference(private val receiver: AuthService) :
    Function2<ErrorResponse?, AuthFailResult, Unit> {
    override fun invoke(errorResponse: ErrorResponse?, result: AuthFailResult) {
        receiver.sendFailResult(errorResponse, result)
    }

}
