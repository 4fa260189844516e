/*
 * Handles the back gesture on the login confirmation screen by choosing, in priority order, an
 * app-to-app failure result, a plain close, or a background rejection submit.
 */
package com.skt.tid.view

import androidx.activity.OnBackPressedCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BackPressedCallback(
    private val activity: TidLoginConfirmActivity,
) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        when {
            activity.isApp2App -> activity.completeAppLogin(false)
            activity.accessToken.isEmpty() || activity.channelInfoShown -> activity.finish()
            else -> {
                val result =
                    ConfirmResultHandler(
                        false,
                        activity,
                    )
                // This runs on the IO dispatcher, and the false flag makes the result handler
                // finish the activity when the response arrives.
                CoroutineScope(Dispatchers.IO).launch {
                    PollingSubmitJob(
                        false,
                        activity,
                        result,
                    )
                }
            }
        }
    }
}
