/*
 * Routes the outcome of a confirm or reject request back to the activity: success shows completion
 * or closes the screen, and failure shows the message with its code.
 */
package com.skt.tid.view

import com.skt.tid.network.response.ErrorResponse

class ConfirmResultHandler(val isConfirm: Boolean, val activity: TidLoginConfirmActivity) :
    ResourceResult {
    override fun onResponse(
        extraResult: Map<String, Any>?,
        error: ErrorResponse?,
    ) {
        when {
            isConfirm -> activity.showLoginComplete(activity)
            else -> activity.finish()
        }
    }

    override fun onFailure(error: ErrorResponse) {
        val errorMessage = "${error.errorMessage} (${error.errorCode})"
        activity.showAlertDialog(errorMessage, null)
    }
}
