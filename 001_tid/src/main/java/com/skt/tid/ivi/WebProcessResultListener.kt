package com.skt.tid.ivi

import android.app.Activity
import com.skt.tid.view.ITidLoginProcessResult
import com.skt.tid.view.vo.WebProcessResult
import kotlinx.coroutines.Dispatchers

/**
 * Result listener for the login confirm page.
 *
 * [onResult] dispatches the return scheme start, which is a UI action, to
 * Dispatchers.Main through [LoginFlowHelper.launchWithErrorHandler].
 */
internal class WebProcessResultListener(
    private val helper: LoginFlowHelper,
    private val activity: Activity,
    private val returnScheme: String
) : ITidLoginProcessResult {

    override fun onResult(result: WebProcessResult) {
        // A null result is passed, so an exception while starting the scheme reaches the SDK
        // exception handler but no AuthFailResult.
        helper.launchWithErrorHandler(
            activity,
            Dispatchers.Main,
            "requestLoginConfirmPage",
            null,
            ReturnSchemeAction(result, returnScheme, helper, activity)
        )
    }
}
