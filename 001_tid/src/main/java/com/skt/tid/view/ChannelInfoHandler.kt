/*
 * Fills the confirm screen from the channel lookup reply. It stores the whole map on the activity,
 * reads the login id and the consumer's channel name and colour, and shows them in the confirm
 * message template. Failures show an alert with no redirect action.
 */
package com.skt.tid.view

import android.os.Build
import android.text.Html
import android.text.TextUtils
import android.view.View
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.tid.R
import com.skt.tid.utils.SdkMonitor

class ChannelInfoHandler(private val activity: TidLoginConfirmActivity) : ResourceResult {

    override fun onResponse(map: Map<String, Any>?, error: ErrorResponse?) {
        if (null != map) {
            activity.channelData = map
            @Suppress("UNCHECKED_CAST")
            val consumer = map["consumer"] as? Map<String, Any?>
            if (null != consumer) {
                SdkMonitor.d("</oidc/v20/token/clients>channelData:${activity.channelData}")
                SdkMonitor.d("</oidc/v20/token/clients>error:${error}")

                val loginId = activity.channelData.get("login_id")
                val channelName = consumer.get("channel_name")
                val channelColor = consumer.get("channel_color")

                activity.binding.progressLoading.visibility = View.GONE

                // The values are HTML-encoded so they render as text, not markup, when the
                // template is parsed as HTML. A missing value is shown as the text null.
                val str = String.format(
                    activity.getString(R.string.confirm_message),
                    TextUtils.htmlEncode(loginId.toString()),
                    TextUtils.htmlEncode(channelColor.toString()),
                    TextUtils.htmlEncode(channelName.toString())
                )
                // Html.fromHtml with a mode flag exists from API 24; older versions use the
                // one-argument form.
                activity.binding.tvConfirmMessage.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY)
                } else {
                    Html.fromHtml(str)
                }
                activity.binding.tvConfirmMessage.visibility = View.VISIBLE
            }
        } else error?.let { onFailure(it) }
    }

    override fun onFailure(error: ErrorResponse) {
        var errorMessage = error.errorMessage
        errorMessage += " (" + error.errorCode + ")"

        activity.showAlertDialog(
            message = errorMessage,
            redirectAction = null
        )
    }
}
