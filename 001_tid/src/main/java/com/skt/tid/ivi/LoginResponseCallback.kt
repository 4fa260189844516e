package com.skt.tid.ivi

import com.google.gson.Gson
import com.skt.tid.network.LoginResultCallBack
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.NetworkResponse

/**
 * Callback for the authorize/login API called inside [AuthorizeLoginAction].
 *
 * Parses the response body as an error: if it parses as an [ErrorResponse],
 * the error is delivered through `flow.onFailure`; otherwise, passes the
 * response body to [IdLoginUrlCallback].
 */
internal class LoginResponseCallback(
    helper: LoginFlowHelper,
    private val flow: IdLoginUrlCallback
) : LoginResultCallBack<String> {

    override fun onFailure(error: ErrorResponse) {
        flow.onFailure(error)
    }

    override fun onResponse(response: NetworkResponse, body: String) {
        // A body that fails to parse yields null here and is passed on as a success response.
        val errorDto = runCatching { Gson().fromJson(body, ErrorResponse::class.java) }.getOrNull()
        if (errorDto != null) {
            flow.onFailure(errorDto)
            return
        }
        flow.onResponse(body)
    }
}
