/*
 * Implements UrlLoadInterface so web view page events either forward a result or end
 * TidAuthWebViewActivity. Login, reopen and resource results go through the activity's
 * deliverResult, and a close request notifies the web view delegate. Unknown schemes go to
 * openSchemeUri and come back as the activity result. Network errors open an error screen through
 * activityLauncher.
 */
package com.skt.tid.view.webview

import android.app.Activity
import android.content.Intent
import com.skt.tid.TidAuthLib
import com.skt.tid.utils.SdkMonitor
import com.skt.tid.utils.extension.startSchemeUri
import com.skt.tid.view.custom.UrlLoadInterface
import com.skt.tid.view.error.TidNetworkErrorActivity
import com.skt.tid.view.error.TidNoResponseActivity
import com.skt.tid.view.vo.WebProcessResult
import com.skt.tid.view.webview.WebViewResultType.APPVIEW_MAIN_LOGIN_RESULT
import com.skt.tid.view.webview.WebViewResultType.WEBVIEW_MAIN_CLOSE
import com.skt.tid.view.webview.WebViewResultType.WEBVIEW_REOPEN_INAPP_RESULT
import com.skt.tid.view.webview.WebViewResultType.WEBVIEW_RESOURCE_RESULT

class WebViewUrlLoadListener(private val activity: TidAuthWebViewActivity) : UrlLoadInterface {

    override fun onUnknownUrl(type: String?, url: String?) {
        SdkMonitor.d(">>Type : $type, Url : $url")
        // A null url skips opening but still finishes the activity, with a null result extra.
        url?.let { activity.startSchemeUri(it, null, false) }

        Intent().also { resultIntent ->
            resultIntent.putExtra("result", url)
            activity.setResult(Activity.RESULT_OK, resultIntent)
            activity.isResultSent = true
            activity.finish()
            // finishJob runs after the result is set and finish() is requested.
            TidAuthLib.getInstance(activity).finishJob()
        }
    }

    override fun onTidResourceResult(type: String, result: String?) {
        activity.deliverResult(WEBVIEW_RESOURCE_RESULT, result, true)
    }

    override fun onTidLoginResult(type: String, result: String?) {
        // Only the exact string REOPEN_INAPP maps to the reopen type; for example, "reopen_inapp"
        // or "LOGIN" both become APPVIEW_MAIN_LOGIN_RESULT.
        val webViewResultType = if (type == "REOPEN_INAPP") WEBVIEW_REOPEN_INAPP_RESULT else APPVIEW_MAIN_LOGIN_RESULT
        activity.deliverResult(webViewResultType, result, true)
    }

    override fun onCloseWindow() {
        val webProcessResult = WebProcessResult(WEBVIEW_MAIN_CLOSE)
        // Here the delegate is told before finish(), the reverse order of the user-cancel path in
        // WebViewResultDispatcher.
        TidAuthLib.getInstance(activity).callbackDelegate.webViewInterfaceResult?.onResult(webProcessResult)
        activity.isResultSent = true
        activity.finish()
    }

    override fun onNetworkError(errorType: String) {
        // Errors reported while the activity is not resumed are dropped.
        if (!activity.isActivityResumed) return
        when (errorType) {
            "no_connection" -> TidNetworkErrorActivity::class.java
            "no_response" -> TidNoResponseActivity::class.java
            else -> null
        }?.also {
            // Clearing isActivityResumed before launching means repeated errors open only one
            // error screen until the flag is true again; an unknown errorType maps to null and
            // launches nothing.
            activity.isActivityResumed = false
            activity.activityLauncher.launch(Intent(activity, it))
        }
    }

}
