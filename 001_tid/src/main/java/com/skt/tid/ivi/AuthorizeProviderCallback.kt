/*
 * Receives the raw result of the provider authorize request. A failure is sent straight to the
 * login callback's result handler. A success body is parsed by AuthorizeResponseParser, run
 * through launchWithErrorHandler on the IO dispatcher.
 */
package com.skt.tid.ivi

import android.app.Activity
import com.skt.tid.network.LoginResultCallBack
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.NetworkResponse
import kotlinx.coroutines.Dispatchers

/**
 * AuthorizeProviderCallback
 * AuthRepository.requestAuthorizeLoginByProvider 함수 호출시 callback listener를 상속받은 Action을 생성하여 전달
 */
internal class AuthorizeProviderCallback(
    val loginHelper: LoginFlowHelper,
    val activity: Activity,
    val callback: AppToAppLoginCallback
) : LoginResultCallBack<String> {
    /**
     * No retry or fallback; the error goes straight to the final result handler.
     */
    override fun onFailure(error: ErrorResponse) = callback.resultHandler.onFailure(error)

    /**
     * The body string becomes the receiver, passed as this to the parser.
     */
    override fun onResponse(response: NetworkResponse, result: String) = with(result) {
        loginHelper.launchWithErrorHandler(
            context = activity,
            dispatcher = Dispatchers.IO,
            contextName = "requestAuthorizeLoginByProvider",
            result = callback,
            action = AuthorizeResponseParser(this, callback)
        )
    }
}
