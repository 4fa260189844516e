/*
 * Function object that forwards an optional ErrorResponse and an AuthFailResult to
 * TidAuthLib.sendFailResult, so that call can be passed around as a value.
 */
package com.skt.tid

import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.view.AuthFailResult

internal class SendFailResultReference(val authLib: TidAuthLib) :
    (ErrorResponse?, AuthFailResult) -> Unit {
    override fun invoke(response: ErrorResponse?, result: AuthFailResult) {
        authLib.sendFailResult(response, result)
    }
}
