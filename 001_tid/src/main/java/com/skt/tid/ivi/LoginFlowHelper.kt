package com.skt.tid.ivi

import android.content.Context
import android.net.Uri
import com.skt.tid.TidAuthLib
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.view.AuthFailResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch

/**
 * Shared helpers for the ID/Password and web login flows: a launcher that
 * runs an action with the SDK's exception handler attached, and a helper that
 * appends UI query parameters to a URL.
 */
internal class LoginFlowHelper(val authLib: TidAuthLib) {

    /**
     * Launches [action] in a coroutine on [dispatcher] within the SDK job, with
     * [TidAuthLib.getTidExceptionHandler] attached. Exceptions surface as
     * [ErrorResponse] through [result] (null allowed when there is no target
     * callback).
     */
    fun launchWithErrorHandler(
        context: Context,
        dispatcher: CoroutineDispatcher,
        contextName: String,
        result: AuthFailResult?,
        action: () -> Unit
    ) {
        // Any uncaught exception in action is turned into an ErrorResponse and sent to result.
        // contextName is only passed through to the handler.
        val handler = authLib.getTidExceptionHandler(context, contextName) { errorResponse ->
            reportFailure(result, errorResponse)
        }
        // Each call builds a fresh scope, but sdkJob in its context makes the coroutine a child of
        // that job, so cancelling sdkJob cancels it.
        CoroutineScope(dispatcher + authLib.sdkJob)
            .launch(handler.createCoroutineContext(null)) { action() }
    }

    companion object {
        @JvmStatic
        fun reportFailure(result: AuthFailResult?, errorResponse: ErrorResponse) {
            // With a null result the error is dropped.
            result?.onFailure(errorResponse)
        }

        /**
         * Appends the theme/orientation query parameters of [uri] to [url].
         */
        @JvmStatic
        fun tidWebViewUrlRemoveTestParam(
            uri: Uri,
            url: String
        ): String {
            val theme = uri.getQueryParameter("theme")
            val orientation = uri.getQueryParameter("orientation")
            // Example: theme=dark and orientation=land give "&theme=dark&orientation=land". A
            // missing parameter adds nothing. Values are appended as decoded by getQueryParameter,
            // without re-encoding. Because "&" is used, url must already contain a query.
            val themeParams = (theme?.let { "&theme=$it" } ?: "") +
                    (orientation?.let { "&orientation=$it" } ?: "")
            return "${url}$themeParams"
        }
    }
}
