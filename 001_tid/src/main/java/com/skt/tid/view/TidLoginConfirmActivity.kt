/*
 * Shows the login confirm screen for a request URL passed in the intent. The URL's path picks the
 * web-to-app or app-to-app mode. Channel data loads in the background when a token and client id
 * are present; otherwise a login guide is shown. Button taps and back presses share one rule:
 * app-to-app mode goes through processAppToAppLogin, a finished or tokenless screen closes, and
 * anything else sends a ConfirmPollingRequest whose LoginResultCallback updates this screen.
 */
package com.skt.tid.view

import android.app.AlertDialog
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.skt.tid.TidAuthLib
import com.skt.tid.databinding.ActivityLoginConfirmBinding
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.tid.R
import com.skt.tid.utils.extension.urlDecode
import com.skt.tid.utils.extension.startSchemeUri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TidLoginConfirmActivity : EdgeToEdgeActivity() {

    val backPressCallback = BackPressCallback(this)

    var requestUrl = ""
    /**
     * An empty token means no authenticated session, so taps simply close the screen.
     */
    var accessToken = ""
    var consumerClientId = ""
    var transactionId = ""
    var appToAppFlow = false
    /**
     * Set only by showLoginComplete; after that, every tap or back press just finishes.
     */
    var resultShown = false

    /**
     * Must be assigned before showLoginComplete runs, which reads it without a check.
     */
    lateinit var channelData: Map<String, Any?>
    lateinit var binding: ActivityLoginConfirmBinding

    companion object {
        var pendingRequestCode = 0
    }

    override fun initViews() {
        binding = ActivityLoginConfirmBinding.inflate(layoutInflater).apply {
            setContentView(root)
            bindButtonClick(ivCloseButton, false)
            bindButtonClick(tvCancelButton, false)
            bindButtonClick(tvConfirmButton, true)
        }

        onBackPressedDispatcher.addCallback(this, backPressCallback)

        intent.getStringExtra("requestUrl")?.let { url ->
            requestUrl = url
            accessToken = intent.getStringExtra("access_token") ?: ""
            // Query values come from the decoded URL, while the path is taken from the raw
            // requestUrl below.
            val uri = Uri.parse(requestUrl.urlDecode())
            val queryParams = uri.queryParameterNames.associateWith { key ->
                uri.getQueryParameter(key) ?: ""
            }
            when (Uri.parse(requestUrl).path) {
                "/web2app" -> {
                    consumerClientId = queryParams["consumer_client_id"] ?: ""
                    transactionId = queryParams["transaction_id"] ?: ""
                    if (accessToken.isEmpty() || consumerClientId.isEmpty()) {
                        showLoginGuide()
                        // On web-to-app with missing data, an unconfirmed polling request is still
                        // sent, with its response ignored.
                        CoroutineScope(Dispatchers.IO).launch {
                            ConfirmPollingRequest(false, this@TidLoginConfirmActivity, NoOpResourceResult()).send()
                        }
                    } else {
                        CoroutineScope(Dispatchers.IO).launch {
                            ChannelDataLoader(this@TidLoginConfirmActivity).load()
                        }
                    }
                }
                "/app2app" -> {
                    appToAppFlow = true
                    consumerClientId = queryParams["client_id"] ?: ""
                    if (accessToken.isEmpty() || consumerClientId.isEmpty()) {
                        showLoginGuide()
                    } else {
                        CoroutineScope(Dispatchers.IO).launch {
                            ChannelDataLoader(this@TidLoginConfirmActivity).load()
                        }
                    }
                }
            }
        }
    }

    fun bindButtonClick(view: View, confirmed: Boolean) {
        view.setOnClickListener {
            if (appToAppFlow) {
                processAppToAppLogin(confirmed)
            } else if (accessToken.isEmpty() || resultShown) {
                finish()
            } else {
                CoroutineScope(Dispatchers.IO).launch {
                    ConfirmPollingRequest(
                        confirmed,
                        this@TidLoginConfirmActivity,
                        LoginResultCallback(confirmed, this@TidLoginConfirmActivity)
                    ).send()
                }
            }
        }
    }

    fun processAppToAppLogin(confirmed: Boolean) {
        val uri = Uri.parse(requestUrl.urlDecode())
        val queryParams = uri.queryParameterNames.associateWith { key ->
            uri.getQueryParameter(key) ?: ""
        }
        // Both buttons are disabled so that a second tap cannot start another login or cancel.
        binding.tvConfirmButton.isEnabled = false
        binding.tvCancelButton.isEnabled = false
        if (confirmed) {
            // Passes everything after the first "url=". For example, "…/app2app?url=abc" gives
            // "abc". If there is no "url=", the whole string is passed.
            TidAuthLib.getInstance(this).appToAppLogin(requestUrl.substringAfter("url="),
                ConfirmResponseHandler(this,queryParams["redirect_uri"].orEmpty()))
        } else {
            // On cancel, the caller's redirect_uri is opened with the cancel error code and
            // description, and the screen then closes.
            startSchemeUri(
                "${queryParams["redirect_uri"]}?error=${ErrorResponse.Code.APP_TO_APP_LOGIN_CANCEL.code}&error_description=${ErrorResponse.Code.APP_TO_APP_LOGIN_CANCEL.message}&error_code=${ErrorResponse.Code.APP_TO_APP_LOGIN_CANCEL.code}",
                null, false
            )
            finish()
        }
    }

    fun showLoginGuide() {
        binding.run {
            progressLoading.visibility = View.GONE
            tvConfirmButton.visibility = View.GONE
            tvCancelButton.visibility = View.GONE
            ivChannelIcon.visibility = View.VISIBLE
            tvConfirmMessage.text = getString(R.string.tworld_login_guide_title)
            tvConfirmMessage.visibility = View.VISIBLE
            tvConfirmDescription.text = getString(R.string.tworld_login_guide_message)
        }
    }

    fun showLoginComplete(activity: TidLoginConfirmActivity) {
        // If there is no consumer map, this returns early and resultShown stays false.
        val consumerMap = activity.channelData["consumer"] as? Map<*, *> ?: return
        val loginId = activity.channelData["login_id"] ?: ""
        val channelName = consumerMap["channel_name"] ?: ""
        val color = consumerMap["channel_color"] ?: ""
        // An absent logo becomes the text "null", which fails the https check below, so no image
        // is loaded.
        val logoUrl = consumerMap["channel_logo_img"].toString()

        activity.binding.run {
            // The format fills in the login id, colour and channel name in that order. The result
            // is rendered as HTML, which allows styled text.
            val message = String.format(getString(R.string.login_complete_message), loginId, color, channelName)
            val spanned: Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY)
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(message)
            }
            tvConfirmMessage.text = spanned
            tvConfirmMessage.visibility = View.VISIBLE
            tvConfirmDescription.text = getString(R.string.confirm_result_description)
            tvConfirmButton.visibility = View.GONE
            tvCancelButton.visibility = View.GONE
            val imageView = ivChannelIcon
            if (logoUrl.startsWith("https")) {
                // lifecycleScope cancels the image load if the activity is destroyed first.
                activity.lifecycleScope.launch {
                    ImageLoader(imageView, logoUrl).load()
                }
            }
        }

        activity.resultShown = true
    }

    fun showAlertDialog(message: String, redirectAction: ErrorRedirectAction?) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.button_confirm) { _, _ ->
                redirectAction?.invoke()
            }
            .setCancelable(redirectAction == null)
            .create()
            .show()
    }
}
