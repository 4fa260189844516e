/*
 * Handles the URL-loading callbacks of the auth web view for TidAuthWebViewActivity. Unknown URLs
 * are opened by scheme, and the activity then finishes with the URL as its result. Login and
 * resource results go to the activity's sendResult. A window close is reported to the delegate
 * before the activity finishes. Network errors open an error screen only while the activity's
 * pending flag is set.
 */
package com.skt.tid.view.webview

import android.app.Activity
import android.content.Intent
import com.skt.tid.TidAuthLib
import com.skt.tid.utils.Debug
import com.skt.tid.utils.extension.startSchemeUri
import com.skt.tid.view.custom.UrlLoadInterface
import com.skt.tid.view.error.TidNetworkErrorActivity
import com.skt.tid.view.error.TidNoResponseActivity
import com.skt.tid.view.vo.WebProcessResult

class WebViewUrlLoadCallback(private val activity: TidAuthWebViewActivity) : UrlLoadInterface {

    override fun onUnknownUrl(
        type: String?,
        url: String?
    ) {
        Debug.d(">>Type : $type, Url : $url")
        url?.let{
            activity.startSchemeUri(it, null, false)
        }
        // The URL goes back under the "result" extra, and is null when url was null. finishJob is
        // called after finish() has been requested.
        val intent = Intent().putExtra("result", url)
        activity.setResult(Activity.RESULT_OK, intent)
        activity.resultSent = true
        activity.finish()
        TidAuthLib.getInstance(activity).finishJob()
    }

    override fun onTidResourceResult(
        type: String?,
        result: String?
    ) {
        activity.sendResult(WebViewResultType.WEBVIEW_RESOURCE_RESULT, result, true)
    }

    override fun onTidLoginResult(
        loginType: String?,
        result: String?
    ) {
        // Only the exact string "REOPEN_INAPP" selects the reopen result; null or any other login
        // type gives the main login result.
        val resultType = if ("REOPEN_INAPP" == loginType) {
            WebViewResultType.WEBVIEW_REOPEN_INAPP_RESULT
        } else {
            WebViewResultType.APPVIEW_MAIN_LOGIN_RESULT
        }
        activity.sendResult(resultType, result, true)
    }

    override fun onCloseWindow() {
        // This close reports WEBVIEW_MAIN_CLOSE with no error string to webViewInterfaceResult,
        // unlike the cancel path in WebViewActionHandler, which uses presentWebInterfaceResult.
        TidAuthLib.getInstance(activity).callbackDelegate.webViewInterfaceResult?.onResult(
            WebProcessResult(WebViewResultType.WEBVIEW_MAIN_CLOSE)
        )
        activity.resultSent = true
        activity.finish()
    }

    override fun onNetworkError(errorType: String) {
        // The flag is cleared only when a known error type launches a screen; an unknown type
        // returns with the flag still set, so a later known error can still show its screen.
        if(activity.isNetworkErrorPending) {
            val intentClass = when(errorType) {
                "no_connection" -> {
                    TidNetworkErrorActivity::class.java
                }

                "no_response" -> {
                    TidNoResponseActivity::class.java
                }
                else -> return
            }
            activity.isNetworkErrorPending = false
            val intent = Intent(activity, intentClass)
            activity.activityLauncher.launch(intent)
        }
    }
}
