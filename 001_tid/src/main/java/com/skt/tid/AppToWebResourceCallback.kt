/*
 * Handles the reply to an app-to-web resource request by either reporting an error to webResult or
 * opening the returned location in a web view. An ErrorResponse takes precedence: it is logged and
 * passed to coreDelegate.notifyFailure. Otherwise a location entry registers webResult as the
 * APP_TO_WEB web-view callback and launches that page with the current token.
 */
package com.skt.tid

import android.content.Context
import com.skt.tid.constants.LoginType
import com.skt.tid.model.TokenMigrator
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.utils.Debug
import com.skt.tid.view.ResourceResult
import com.skt.tid.view.WebResult

internal class AppToWebResourceCallback(
    private val authLib: TidAuthLib,
    private val webResult: WebResult,
    private val context: Context,
    private val accessToken: String,
) : ResourceResult {
    override fun onResponse(result: Map<String, Any>?, errorResponse: ErrorResponse?) {

        // The error block always returns, so the run after the elvis is reached only when
        // errorResponse is null.
        errorResponse?.run {
            Debug.d(
                "Error Code : ${errorResponse.errorCode}\n" +
                    "Error Message : ${errorResponse.errorMessage}".trimMargin()
            )
            authLib.coreDelegate.notifyFailure(errorResponse, webResult)
            return
        }?: run {
            Debug.d("success : $result")
            // A null result or one without a location key launches nothing and makes no call on
            // webResult.
            result?.get("location")?.let { location ->
                authLib.callbackDelegate.setPresentWebViewResultCallback(LoginType.APP_TO_WEB, webResult)
                // The request may have refreshed the token, so the page gets the one stored now.
                val storedToken = TokenMigrator.loadToken(context)?.accessToken ?: accessToken
                authLib.coreDelegate.launchWebView(context, location.toString(), storedToken)
            }
            return
        }
    }
}
