/*
 * Handles a web login API reply. Errors show a dialog whose dismissal redirects with error
 * parameters, and a returned location either opens in a web view or launches as a URI before the
 * screen closes.
 */
package com.skt.tid.view

import com.skt.tid.TidAuthLib
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.utils.Debug
import com.skt.tid.utils.extension.startSchemeUri

class WebLoginResultHandler(
    private val activity: TidLoginConfirmActivity,
    private val redirectUrl: String?,
) : ResourceResult {
    override fun onResponse(
        extraResult: Map<String, String>?,
        error: ErrorResponse?,
    ) {
        if (error != null) {
            onFailure(error)
            return
        }
        // With no location there is nothing to open, so the method returns without finishing the
        // activity.
        val location = extraResult?.get("location") ?: return

        when {
            location.startsWith("https") -> {
                TidAuthLib.getInstance(activity).loadWebView(activity, location, LoggingLoginResult())
            }

            else -> {
                activity.startSchemeUri(location, null, false)
            }
        }
        activity.finish()
    }

    override fun onFailure(error: ErrorResponse) {
        Debug.d("Fail to call API (errorCode=${error.errorCode}, errorMessage=${error.errorMessage})")
        activity.showErrorDialog("${error.errorMessage} (${error.errorCode})") {
            // Both error and error_code carry the same code, and the message goes in
            // error_description.
            activity.startSchemeUri(
                "$redirectUrl?error=${error.errorCode}&error_description=${error.errorMessage}&error_code=${error.errorCode}",
                null,
                false,
            )
        }
    }
}
