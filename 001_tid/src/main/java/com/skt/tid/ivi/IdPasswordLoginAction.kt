/*
 * Starts an ID/Password login from an activity and sends every outcome to the single
 * IdLoginUrlCallback built at the start of invoke. Both branches end in the authorize step running
 * inside a coroutine launched through LoginFlowHelper, so errors thrown there reach that same
 * callback.
 */
package com.skt.tid.ivi

import android.app.Activity
import com.skt.tid.network.AuthRepository
import com.skt.tid.network.request.LoginRequestData
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.utils.Debug
import com.skt.tid.view.ILoginResult
import com.skt.tid.network.response.Authenticators
import kotlinx.coroutines.Dispatchers

/**
 * Step 1 of the ID/Password login flow: when [authenticators] are already
 * given, continues directly with [AuthorizeLoginAction]; otherwise requests
 * the prepare list first and continues from [PrepareResultCallback].
 */
internal class IdPasswordLoginAction(
    private val helper: LoginFlowHelper,
    private val activity: Activity,
    private val requestData: LoginRequestData,
    private val authenticators: ArrayList<Authenticators>?,
    private val loginResult: ILoginResult
) : () -> Unit {

    override fun invoke() {
        // One callback object serves both branches, so the prepare-list failure, the missing
        // device info case and the authorize result are all reported through it.
        val result = IdLoginUrlCallback(
            helper,
            activity,
            loginResult,
            requestData
        )
        Debug.d("Request ID/Password login.")
        if (authenticators != null) {
            // Runs on Dispatchers.IO with result as the failure target, so an exception thrown
            // inside AuthorizeLoginAction arrives at result as an ErrorResponse.
            helper.launchWithErrorHandler(
                activity,
                Dispatchers.IO,
                "requestIdLoginUrl.callback",
                result,
                AuthorizeLoginAction(
                    context = activity,
                    authenticators = authenticators,
                    flow = result,
                    requestData = requestData,
                    helper = helper
                )
            )
        } else {
            val callback = PrepareResultCallback(
                helper = helper,
                context = activity,
                nextResult = result,
                requestData = requestData
            )
            val deviceInfo = helper.authLib.deviceInfo
            // Without device info the prepare list is never requested; the flow fails with
            // ERROR_INTERNAL through the same callback instead of throwing.
            if (deviceInfo != null) {
                val authRepo = AuthRepository()
                authRepo.getPrepareList(helper.authLib.clientId, deviceInfo, callback)
            } else {
                callback.onFailure(ErrorResponse.Code.ERROR_INTERNAL.errorResponse)
            }
        }
    }
}
