/*
 * Bridges the prepare-list response into the authorize step by handing the received
 * authenticators, unchanged, to a new AuthorizeLoginAction that shares this callback's
 * IdLoginUrlCallback.
 */
package com.skt.tid.ivi

import android.content.Context
import com.skt.tid.network.remote.PrepareResultCallBack
import com.skt.tid.network.request.LoginRequestData
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.NetworkResponse
import com.skt.tid.network.response.Authenticators
import kotlinx.coroutines.Dispatchers

/**
 * Callback for the prepare-list API called inside [IdPasswordLoginAction].
 * On success, starts the next step ([AuthorizeLoginAction]) on
 * Dispatchers.IO. On failure, delivers the error through [nextResult].
 */
internal class PrepareResultCallback(
    private val helper: LoginFlowHelper,
    private val context: Context,
    private val nextResult: IdLoginUrlCallback,
    private val requestData: LoginRequestData
) : PrepareResultCallBack {

    override fun onResponse(response: NetworkResponse, authenticators: ArrayList<Authenticators>) {
        // Runs in a new coroutine rather than inline, so uncaught exceptions in the authorize step
        // go through the SDK exception handler to nextResult.
        helper.launchWithErrorHandler(
            context,
            Dispatchers.IO,
            "requestIdLoginUrl.callback",
            nextResult,
            AuthorizeLoginAction(
                context = context,
                authenticators = authenticators,
                flow = nextResult,
                requestData = requestData,
                helper = helper
            )
        )
    }

    override fun onFailure(error: ErrorResponse) {
        // On failure the authorize step is never started.
        nextResult.onFailure(error)
    }
}
