/*
 * Handles the reply to the client-data request by storing the map on the activity. It then builds
 * an HTML confirmation message from the login id and the consumer's channel name and colour, and
 * shows it in the detail view. A failure shows an error dialog with the message and code instead.
 */
package com.skt.tid.view

import android.text.Html
import android.view.View
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.tid.R
import com.skt.tid.utils.Debug

class ChannelDataCallback(private val activity: TidLoginConfirmActivity) : ResourceResult {
    override fun onResponse(data: Map<String, Any>?, errorResponse: ErrorResponse?) {
        if(data != null) {
            activity.channelData = data
            val consumerInfo = data["consumer"] as? Map<String, Any?>
            // Without a consumer map, the data stays stored, but the progress bar and detail view
            // are left unchanged.
            if (consumerInfo == null) {
                return
            }

            Debug.d("</oidc/v20/token/clients>channelData:${activity.channelData}")
            Debug.d("</oidc/v20/token/clients>error:$errorResponse")

            // A missing key does not fail here; toString turns it into the text "null".
            val loginId = activity.channelData["login_id"].toString()
            val channelName = consumerInfo["channel_name"].toString()
            val channelColor = consumerInfo["channel_color"].toString()
            activity.binding.progressBar.visibility = View.GONE

            // The arguments go in the order login id, colour, name, so the placeholders in
            // confirm_message must expect that order.
            val formattedText = String.format(activity.getString(R.string.confirm_message), loginId, channelColor, channelName)
            val spannedText =
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    Html.fromHtml(formattedText, Html.FROM_HTML_MODE_LEGACY)
                } else {
                    Html.fromHtml(formattedText)
                }

            activity.binding.detailView.let {
                it.text = spannedText
                it.visibility = View.VISIBLE
            }
        }
    }

    override fun onFailure(error: ErrorResponse) {
        activity.showErrorDialog("${error.errorMessage} (${error.errorCode})", null)
    }

}
