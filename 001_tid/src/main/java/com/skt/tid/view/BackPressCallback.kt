/*
 * Handles the system back action on the login confirm screen with the same decision as its cancel
 * button. In app-to-app mode it cancels via processAppToAppLogin. With no token, or once a result
 * is shown, it just closes. Otherwise it sends an unconfirmed polling request off the main thread.
 */
package com.skt.tid.view

import androidx.activity.OnBackPressedCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BackPressCallback(
    private val activity: TidLoginConfirmActivity
) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        if (activity.appToAppFlow) {
            activity.processAppToAppLogin(false)
        } else if (activity.accessToken.isEmpty() || activity.resultShown) {
            activity.finish()
        } else {
            CoroutineScope(Dispatchers.IO).launch {
                ConfirmPollingRequest(
                    false,
                    activity,
                    LoginResultCallback(false, activity)
                ).send()
            }
        }
    }
}
