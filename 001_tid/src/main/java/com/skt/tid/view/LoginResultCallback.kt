/*
 * Turns a confirm or cancel server response into the next step on TidLoginConfirmActivity. An
 * error shows a dialog; success shows the completed screen for a confirm, or closes for a cancel.
 */
package com.skt.tid.view

import com.skt.tid.network.response.ErrorResponse

class LoginResultCallback(
    private val loginFlow: Boolean,
    private val activity: TidLoginConfirmActivity
) : ResourceResult {

    override fun onResponse(response: Map<String, Any>?, error: ErrorResponse?) {
        if (null != error) return onFailure(error)
        if (loginFlow) {
            activity.showLoginComplete(activity)
        } else {
            activity.finish()
        }
    }

    override fun onFailure(error: ErrorResponse) {
        // No redirect action is passed, so the dialog stays cancelable and its button only
        // dismisses it.
        activity.showAlertDialog("${error.errorMessage} (${error.errorCode})", null)
    }
}
