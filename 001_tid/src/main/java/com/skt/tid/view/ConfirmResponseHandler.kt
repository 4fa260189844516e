/*
 * Handles the reply to a confirm request. On success it follows the returned location, either in a
 * web view or as a scheme URI, and then closes the activity. On error it shows an alert whose
 * action redirects to the return URL with the error details.
 */
package com.skt.tid.view

import com.skt.tid.TidAuthLib
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.utils.SdkMonitor
import com.skt.tid.utils.extension.startSchemeUri

/**
 * 인증 확인 정보 전송 후 결과 처리
 */
class ConfirmResponseHandler(
    private val activity: TidLoginConfirmActivity,
    private val returnUrl: String
) : ResourceResult {

    override fun onResponse(map: Map<String, Any>?, error: ErrorResponse?) {
        if (null == error) {
            // If there is no location, handling ends here and the activity stays open.
            val location = map?.get("location") ?: return

            // Only locations starting with https open in the web view. Any other value, such as a
            // custom scheme, is opened as a callback URI.
            if (location.toString().startsWith("https")) {
                TidAuthLib.getInstance(activity).loadWebView(activity, location.toString(), LoginResultLogger())
            } else {
                // 콜백 URL 호출
                activity.startSchemeUri(location.toString(), null, false)
            }
            activity.finish()
        } else {
            onFailure(error)
        }
    }

    override fun onFailure(error: ErrorResponse) {
        SdkMonitor.d("Fail to call API (errorCode=${error.errorCode}, errorMessage=${error.errorMessage})")

        // For example, message "denied" with code 403 is shown as "denied (403)".
        val errorMessage = error.errorMessage + " (" + error.errorCode + ")"
        activity.showAlertDialog(
            message = errorMessage,
            redirectAction = ErrorRedirectAction(activity, returnUrl, error)
        )
    }
}
