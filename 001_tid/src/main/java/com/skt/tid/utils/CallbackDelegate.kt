/*
 * Holds the result listeners that web-based login flows report back to, and turns each
 * WebProcessResult into calls on the caller's ILoginResult or WebResult. setCustomTabCallback and
 * setPresentWebViewResultCallback each wrap a caller callback in an ITidLoginProcessResult and
 * store it. onWebViewResult later sends one result to both stored wrappers. Each wrapper sets
 * authLib.mIsCompleted before anything else, so the shared library instance sees the flow as
 * finished even when the result is an error. clearCallbacks drops the three login wrappers, while
 * the event and click log listeners stay until they are replaced.
 */
package com.skt.tid.utils

import com.skt.tid.TidAuthLib
import com.skt.tid.constants.LoginType
import com.skt.tid.core.LoginResultHandler
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.view.AuthInfoResult
import com.skt.tid.view.IEventLogResult
import com.skt.tid.view.ILoginResult
import com.skt.tid.view.ITidLoginProcessResult
import com.skt.tid.view.TokenInfoResult
import com.skt.tid.view.WebResult
import com.skt.tid.network.response.TidTokenInfo
import com.skt.tid.view.vo.ResultType
import com.skt.tid.view.vo.WebProcessResult

/**
 * Manages callback delegation for CustomTab, WebView, and EventLog.
 */
internal class CallbackDelegate(private val authLib: TidAuthLib) {

    /**
     * Set only by setCustomTabCallback and cleared by clearCustomTabCallback or clearCallbacks;
     * outside code can read it but not assign it.
     */
    internal var customTabInterfaceResult: ITidLoginProcessResult? = null
        private set
    internal var presentWebInterfaceResult: ITidLoginProcessResult? = null
        private set
    /**
     * Unlike the other fields, its setter is not private, so other code in the module can assign
     * it directly; clearCallbacks resets it, but nothing in this class reads it.
     */
    internal var webViewInterfaceResult: ITidLoginProcessResult? = null
    internal var eventLogInterfaceResult: IEventLogResult? = null
        private set
    internal var clickLogInterfaceResult: IEventLogResult? = null
        private set

    /**
     * Checks if the result indicates an invalid access token error (4014).
     */
    private fun WebProcessResult.isInvalidTokenError(): Boolean {
        // Either signal is enough: the raw result text containing the error marker, matched
        // case-insensitively, or errorCode equal to the string form of INVALID_ACCESS_TOKEN's
        // numeric code. A null result counts as no match because of the == true comparison.
        return getResult()?.contains(TidAuthLib.IS_INVALID_ACCESS_TOKEN, ignoreCase = true) == true ||
                errorCode == ErrorResponse.Code.INVALID_ACCESS_TOKEN.code.toString()
    }

    /**
     * Clears the custom tab, presentWeb and WebView callback references.
     */
    fun clearCallbacks() {
        customTabInterfaceResult = null
        presentWebInterfaceResult = null
        webViewInterfaceResult = null
    }

    /**
     * Handles WebView result by dispatching to registered callbacks.
     *
     * Routes the result to both custom tab and presentWeb callbacks if registered.
     *
     * @param result The result from WebView processing
     */
    fun onWebViewResult(result: WebProcessResult) {
        // The custom tab wrapper runs before the presentWeb wrapper; if neither is registered, the
        // result is dropped with no callback.
        customTabInterfaceResult?.onResult(result)
        presentWebInterfaceResult?.onResult(result)
    }

    /**
     * Clears the custom tab callback.
     */
    fun clearCustomTabCallback() {
        customTabInterfaceResult = null
    }

    /**
     * Initializes and stores the custom tab callback.
     *
     * Creates a callback that dispatches login results to the appropriate handler method.
     *
     * @param loginType The type of login
     * @param callback The callback to invoke with login results
     * @param params Additional parameters for login (used by callback)
     */
    fun setCustomTabCallback(
        loginType: LoginType,
        callback: ILoginResult,
        params: Map<String, String>? = null
    ) {
        customTabInterfaceResult = object : ITidLoginProcessResult {
            override fun onResult(result: WebProcessResult) {
                authLib.mIsCompleted = true
                SdkMonitor.d(
                    "LoginResult[$loginType], resultType[${result.resultType}], error : ${result.errorCode}, message :${result.errorMessage}, result : ${result.getResult()}"
                )
                // The four URL, scheme and reopen types hand back the raw result text, and every
                // other type is treated as a failure.
                when (result.resultType) {
                    ResultType.TYPE_URL,
                    ResultType.TYPE_SCHEME,
                    ResultType.TYPE_REOPEN_WEBVIEW,
                    ResultType.TYPE_REOPEN_INAPP -> {
                        // Login state is saved only when errorCode is null or empty and never for
                        // TID_BIZ. The response is still delivered when an error code is present:
                        // for example, TYPE_URL with errorCode "x" reaches onResponse with no
                        // state saved.
                        if (result.errorCode.isNullOrEmpty() && (loginType != LoginType.TID_BIZ)) {
                            PreferenceUtil.getInstance().setLoginState(loginType)
                        }
                        // A null result is passed on as an empty string, so onResponse never
                        // receives null.
                        callback.onResponse(result.getResult() ?: "")
                    }
                    else -> {
                        // For app-to-app login, any failure other than a user cancel is retried as
                        // a regular login with the same params, and the caller's onFailure is not
                        // called.
                        if (LoginType.APP_TO_APP_LOGIN == loginType) {
                            if (!ErrorResponse.Code.USER_CANCEL.equalsCode(result.errorCode)) {
                                if (callback is LoginResultHandler) {
                                    (callback.callback as? AuthInfoResult)?.let {
                                        authLib.login(
                                            params,
                                            false,
                                            it
                                        )
                                    }
                                }
                                return
                            }
                        }
                        // Reached for every failure outside app-to-app login, and for an
                        // app-to-app user cancel.
                        callback.onFailure(result.getErrorResponse())
                    }
                }
            }
        }
    }

    /**
     * Initializes and stores the present web view callback.
     *
     * Creates a callback that dispatches results to the WebResult handler,
     * with special handling for token errors (4014).
     *
     * @param loginType The type of login
     * @param callback The callback to invoke with web view results
     * @param loginCallback Optional callback to invoke with login result (for login flows)
     */
    fun setPresentWebViewResultCallback(
        loginType: LoginType,
        callback: WebResult,
        loginCallback: ILoginResult? = null
    ) {
        presentWebInterfaceResult = object : ITidLoginProcessResult {
            override fun onResult(result: WebProcessResult) {
                authLib.mIsCompleted = true
                // On an invalid-token result, accessTokenInfo runs first and the caller hears back
                // only when that call completes; the debug log below is skipped on this path.
                if (result.isInvalidTokenError()) {
                    authLib.accessTokenInfo(object : TokenInfoResult {
                        override fun onResponse(tokenInfo: TidTokenInfo) {
                            // When the token call succeeds, the original error from the web result
                            // is still reported; when it fails, the token call's error replaces
                            // it.
                            callback.onResponse(result.extraResult, result.getErrorResponse())
                        }

                        override fun onFailure(error: ErrorResponse) {
                            callback.onResponse(result.extraResult, error)
                        }
                    })
                    return
                }
                SdkMonitor.d(
                    "LoginResult[$loginType], error:${result.errorCode}, message:${result.errorMessage}, resultType:${result.resultType}, result:${result.getResult()}"
                )
                // Only a TYPE_RESOURCE result with no errorCode uses the single-argument form;
                // every other case, including TYPE_RESOURCE with an error, also carries
                // errorResponse.
                if (result.resultType == ResultType.TYPE_RESOURCE && result.errorCode.isNullOrEmpty()) {
                    callback.onResponse(result.extraResult)
                } else {
                    callback.onResponse(
                        result.extraResult,
                        result.getErrorResponse()
                    )
                }
            }

            // Login result strings arrive here, separately from onResult; this does nothing when
            // no loginCallback was given.
            override fun onLoginResult(result: String) {
                loginCallback?.onResponse(result)
            }
        }
    }

    /**
     * Stores the event log callback.
     *
     * @param eventLogResult The callback to receive event logs
     */
    fun setEventLogCallback(eventLogResult: IEventLogResult?) {
        // Accepts null, which unregisters the listener; the click log setter below takes only a
        // non-null value.
        this.eventLogInterfaceResult = eventLogResult
    }

    /**
     * Stores the click log callback.
     *
     * @param clickLogInterface The callback to receive click logs
     */
    fun setClickLogCallback(clickLogInterface: IEventLogResult) {
        this.clickLogInterfaceResult = clickLogInterface
    }
}
