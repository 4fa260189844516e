package com.skt.tid.core

import android.content.Context
import android.net.Uri
import com.skt.tid.constants.AuthorizeConstants
import com.skt.tid.constants.OIDCConstants.OIDC_REOPEN_IN_APP
import com.skt.tid.network.builder.AuthorizeRequestBuilder
import com.skt.tid.network.request.LoginRequestData
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.utils.Debug
import com.skt.tid.utils.PKCEHelper
import com.skt.tid.utils.extension.buildRedirectUri
import com.skt.tid.utils.isValidWebUrl
import com.skt.tid.view.AuthFailResult
import com.skt.tid.view.ILoginResult
import kotlinx.coroutines.launch

/**
 * Handles the redirect that comes back from the login page and turns it into a token request, a
 * reopened custom tab or a failure.
 */
class LoginResultHandler(
    private val coreDelegate: AuthService,
    val context: Context,
    var loginRequestData: LoginRequestData,
    val callback: AuthFailResult
) : ILoginResult {

    /**
     * For example, "…/cb?code=abc" goes to the token exchange. "…/reOpenInApp?x=1" has no code, so
     * it reopens the custom tab. Any other result without a code is reported as
     * ERROR_EMPTY_RESULT.
     */
    override fun onResponse(result: String) {
        val uri = Uri.parse(result)
        val path = uri.path ?: ""
        val code = uri.getQueryParameter("code")?: ""

        if (code.isNotBlank()) {
            // Takes a local copy of the request so the coroutine below keeps this request's
            // redirect URI and verifier.
            val requestData = loginRequestData
            // Callbacks that handle the raw result get the redirect instead of a token exchange
            if (callback is ILoginResult) {
                callback.onResponse(result)
            } else {
                // The builder sends the code with the same redirect URI and PKCE verifier as the
                // authorize request; a missing verifier is sent as an empty string.
                val handler = coreDelegate.createExceptionHandler(context, "sendAuthCode", callback)
                val authorizeRequestBuilder = AuthorizeRequestBuilder(coreDelegate.authLib.clientId)
                authorizeRequestBuilder.setRedirectUri(requestData.redirectUri)
                authorizeRequestBuilder.setGrantType(AuthorizeConstants.GRANT.CODE)
                authorizeRequestBuilder.setAuthCode(code)
                authorizeRequestBuilder.setCodeVerifier(requestData.codeVerifier ?: "")
                // The token request runs on the IO scope, with the handler's coroutine context
                // catching exceptions and routing them to the callback.
                coreDelegate.authLib.scopeIO.launch(handler.createCoroutineContext(null)) {
                    coreDelegate.requestToken(
                        context,
                        authorizeRequestBuilder,
                        requestData,
                        handler,
                        callback
                    )
                }
            }
            // Runs on both branches, after the token request has only been launched, so the custom
            // tab callback is cleared before the token result arrives.
            coreDelegate.authLib.callbackDelegate.clearCustomTabCallback()
        } else {
            if (path.contains(OIDC_REOPEN_IN_APP)) {
                val authorizeRequestBuilder =
                    AuthorizeRequestBuilder(coreDelegate.authLib.clientId)
                // Replaces the stored request, so a later code redirect uses this redirect URI.
                loginRequestData = LoginRequestData(
                    context.buildRedirectUri("")
                ).apply {
                    // Inside apply, loginRequestData still refers to the previous request, because
                    // the assignment finishes only after apply returns. A non-empty earlier
                    // verifier is kept; otherwise a new one is generated.
                    codeVerifier = if (loginRequestData.codeVerifier != null && loginRequestData.codeVerifier!!.isNotEmpty()) loginRequestData.codeVerifier else PKCEHelper.getCodeVerifier()
                }

                Debug.d("reOpen InApp -> loading url:$result")
                if (isValidWebUrl(null)) {
                    val tidRequestUri = Uri.parse(result)
                    val queryUrl: StringBuilder =
                        StringBuilder(null + "&" + authorizeRequestBuilder.queryParams)
                    // The redirect's own query, if not blank, is appended after the builder's
                    // parameters.
                    if (tidRequestUri.query != null && !tidRequestUri.query!!
                            .isBlank()
                    ) {
                        queryUrl.append("&" + tidRequestUri.query)
                    }
                    // The custom tab is started on the main scope because it opens an activity.
                    coreDelegate.authLib.scopeMain.launch {
                        coreDelegate.launchCustomTab(
                            context,
                            queryUrl.toString()
                        )
                    }
                } else {
                    coreDelegate.sendFailResult(
                        ErrorResponse.Code.ERROR_INVALID_LOGIN_URL.errorResponse,
                        callback
                    )
                }
            } else {
                coreDelegate.sendFailResult(
                    ErrorResponse.Code.ERROR_EMPTY_RESULT.errorResponse,
                    callback
                )
            }
        }
    }

    /**
     * Errors reported by the login view go straight to the fail callback.
     */
    override fun onFailure(error: ErrorResponse) {
        coreDelegate.sendFailResult(
            error,
            callback
        )
    }

}
