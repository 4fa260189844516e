/*
 * Dispatches results posted from the web view to the hosting TidAuthWebViewActivity. postResult
 * logs the result, then moves to the UI thread, where handleAction branches on the result type.
 * The browser type opens the result as a URI in an external app. The close type steps back in web
 * history, or ends the flow as a user cancel. Every other type is passed unchanged to the
 * activity's deliverResult.
 */
package com.skt.tid.view.webview

import android.content.Intent
import android.net.Uri
import com.skt.tid.TidAuthLib
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.utils.Debug
import com.skt.tid.view.vo.WebProcessResult

class WebViewActionHandler(internal val activity: TidAuthWebViewActivity) {

    fun postResult(
        type: WebViewResultType,
        result: String?
    ) {
        Debug.d(">>Type : $type, result : $result")
        // handleAction touches the web view and starts activities, so it runs on the UI thread
        // whichever thread posted the result.
        activity.runOnUiThread {
            handleAction(type, result, activity)
        }
    }

    companion object {
        fun handleAction(
            type: WebViewResultType,
            result: String?,
            activity: TidAuthWebViewActivity
        ) {
            when(type){
                WebViewResultType.WEBVIEW_OPEN_BROWSER -> {
                    // A null result gives a null uri, and the view intent is then started with no
                    // data; any exception while parsing is delivered as an error and return skips
                    // the launch.
                    val uri: Uri? = try {
                        result?.let { Uri.parse(it) }
                    } catch (e: Exception) {
                        activity.deliverResult(type, e.message, true)
                            return
                    }
                    try{
                        activity.startActivity(
                            Intent(Intent.ACTION_VIEW, uri)
                        )
                    }catch (e: Exception) {
                        // A failed launch, such as no app being able to handle the intent, is
                        // reported through deliverResult with the exception message.
                        activity.deliverResult(type, e.message, true)
                    }
                }
                WebViewResultType.WEBVIEW_MAIN_CLOSE -> {
                    // A close request is used up by web history first; only an empty history ends
                    // the flow.
                    if (activity.binding.webView.canGoBack()) {
                        activity.binding.webView.goBack()
                    } else {
                        // Nothing left to go back to: close and report the user cancel
                        val code = ErrorResponse.Code.USER_CANCEL
                        // The error is built as a form-encoded pair of keys, error and
                        // error_description, taken from the USER_CANCEL code.
                        val errorResult = "error=${code.code}&error_description=${code.message}"
                        // The cancel goes straight to the delegate instead of through deliverResult,
                        // with isResultSent set before finish().
                        activity.isResultSent = true
                        activity.finish()
                        TidAuthLib.getInstance(activity).callbackDelegate.presentWebInterfaceResult?.onResult(
                            WebProcessResult(WebViewResultType.WEBVIEW_MAIN_CLOSE, errorResult)
                        )
                    }
                }
                else -> {
                    // The raw result string is passed through unchanged, including null.
                    activity.deliverResult(type, result, true)
                }
            }
        }
    }
}
