/*
 * A trampoline activity that launches a prepared Custom Tabs browser intent and turns the
 * browser's return into a login result. CustomTabManager puts the browser intent in the static
 * pendingAuthIntent and starts this activity with the load URL and the fallback as extras, which
 * onCreate restores. The first onResume without data opens the browser and marks the state
 * STARTED. A later intent carrying a URI is stored by onNewIntent and parsed on the next onResume.
 * A resume without data after the start reports a close. Every path except the browser launch
 * finishes the activity, and failures go to the fallback only when it is an
 * InvalidLoginUrlHandler.
 */
package com.skt.tid.view.customtab

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.skt.tid.TidAuthLib
import com.skt.tid.core.InvalidLoginUrlHandler
import com.skt.tid.exception.TidInvalidUrlException
import com.skt.tid.network.builder.AuthorizeRequestBuilder
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.utils.SdkMonitor
import com.skt.tid.utils.countOccurrences
import com.skt.tid.utils.getMemoryInfo
import com.skt.tid.utils.isValidWebUrl
import com.skt.tid.utils.sendErrorLog
import com.skt.tid.view.vo.WebProcessResult
import com.skt.tid.view.webview.WebViewResultType
import java.util.concurrent.CancellationException

internal class TidCustomTabActivity : AppCompatActivity() {

    /**
     * Taken from pendingAuthIntent in restoreState; if it is still null when the flow starts,
     * startAuthIntent throws IllegalStateException.
     */
    private var mAuthIntent: Intent? = null
    /**
     * Checked before launch, kept across recreation, and reused to reopen login when launching
     * fails.
     */
    private var mLoadUrl: String? = null
    /**
     * Carried as a Serializable extra and in saved state; it is acted on only when it is an
     * InvalidLoginUrlHandler.
     */
    private var mFallback: CustomTabErrorCallback? = null
    /**
     * Separates the first resume, which launches the browser, from a later resume, which reports a
     * close; onDestroy also reads it to avoid a second close report.
     */
    private var mAuthState = AuthState.NOT_STARTED

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins over the launch extras, so a recreated activity keeps STARTED and does
        // not open the browser again; the extras have no INTENT_AUTH_STARTED, so a fresh launch
        // begins NOT_STARTED.
        restoreState(savedInstanceState ?: intent.extras)
    }

    override fun onResume() {
        super.onResume()

        SdkMonitor.d(TAG, "onResume getIntent:${intent.data}, mAuthState:$mAuthState")
        runCatching {
            // Data is present only when the current intent carries a URI, which is treated as the
            // browser's redirect.
            if (intent.data != null) {
                // An error query value equal to the USER_CANCEL code is reported as a close
                // instead of being parsed as a login result.
                if (Uri.parse(intent.data.toString())
                        .getQueryParameter("error") == ErrorResponse.Code.USER_CANCEL.code.toString()
                ) {
                    TidAuthLib.getInstance(this).callbackDelegate.customTabInterfaceResult
                        ?.onResult(WebProcessResult(WebViewResultType.WEBVIEW_MAIN_CLOSE))
                } else {
                    handleResultUri()
                }
                // Set to FINISHED before finish so onDestroy does not report the close again.
                mAuthState = AuthState.FINISHED
                finish()
                return
            } else if (mAuthState == AuthState.NOT_STARTED) {
                startAuthIntent()
                // Returning here skips the finish at the bottom, so this activity stays beneath
                // the browser tab until the user comes back.
                return
            } else {
                // Resumed after the launch with no redirect data, so the user came back without a
                // result; it is reported as a close and the activity then finishes below.
                TidAuthLib.getInstance(this).callbackDelegate.customTabInterfaceResult
                    ?.onResult(WebProcessResult(WebViewResultType.WEBVIEW_MAIN_CLOSE))
            }
        }.getOrElse {
            // Coroutine cancellation is rethrown instead of being handled as a load failure.
            if (it is CancellationException) throw it
            // Throwables that are not Exceptions are wrapped, because the fallback API takes an
            // Exception.
            val exception = it as? Exception ?: Exception(it)
            val fallback = mFallback
            val loadUrl = mLoadUrl
            when (fallback) {
                is InvalidLoginUrlHandler -> when (exception) {
                    is TidInvalidUrlException -> fallback.onInvalidLoginUrl(this, exception)
                    else -> {
                        val queryParams = AuthorizeRequestBuilder(
                            TidAuthLib.getInstance(this@TidCustomTabActivity).clientId
                        ).apply {
                            // The error log gets the client's authorize query params plus memory
                            // information.
                            addedExceptionParams(getMemoryInfo(this@TidCustomTabActivity))
                        }.queryParams
                        // "1000" is used when ERROR_LOAD_CUSTOM_TAB has no error response.
                        val errorCode = ErrorResponse.Code.ERROR_LOAD_CUSTOM_TAB.errorResponse?.errorCode ?: "1000"
                        sendErrorLog(
                            context = this@TidCustomTabActivity,
                            throwable = exception,
                            requestData = queryParams,
                            requestUri = loadUrl ?: "",
                            errorCode = errorCode,
                        )
                        // With a known URL, login is opened again through coreDelegate with a null
                        // third argument; without one, the fallback receives the original
                        // exception.
                        loadUrl?.apply { TidAuthLib.getInstance(this@TidCustomTabActivity).coreDelegate.launchWebView(this@TidCustomTabActivity, this, null) }
                            ?: run { fallback.onInvalidLoginUrl(this@TidCustomTabActivity, exception) }
                    }
                }
                else -> {
                    // Do not handle in TidCustomTabActivity
                }
            }
        }
        // Reached after a close report or failure handling; the success and launch paths return
        // earlier.
        mAuthState = AuthState.FINISHED
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so the next onResume reads the new URI; otherwise getIntent
        // would still return the launch intent, whose data is null.
        setIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(INTENT_LOAD_URL, mLoadUrl)
        outState.putSerializable(INTENT_AUTH_STARTED, mAuthState)
        outState.putSerializable(INTENT_CALLBACK, mFallback)
    }

    override fun onDestroy() {
        SdkMonitor.d("onDestroy mAuthState:$mAuthState")
        // An activity destroyed without result data and before FINISHED, including one finished
        // early in restoreState, still reports a close; one recreated for a configuration change
        // does not, since the new instance carries the flow on.
        if (!isChangingConfigurations && intent.data == null && mAuthState != AuthState.FINISHED) {
            TidAuthLib.getInstance(this).callbackDelegate.customTabInterfaceResult
                ?.onResult(WebProcessResult(WebViewResultType.WEBVIEW_MAIN_CLOSE))
    }

        // Drops the static reference so the browser intent is not held after this activity is
        // gone.
        pendingAuthIntent = null

        super.onDestroy()
    }

    /**
     * Starts the authorization request.
     */
    private fun startAuthIntent() {
        mAuthIntent?.let {
            // An invalid URL throws TidInvalidUrlException, and the handler in onResume passes it
            // to onInvalidLoginUrl.
            if (isValidWebUrl(mLoadUrl)) {
                startActivity(it)
                mAuthState = AuthState.STARTED
                // Cleared after launch; mAuthIntent keeps its own reference.
                pendingAuthIntent = null
            } else {
                throw TidInvalidUrlException(mLoadUrl ?: "")
            }
        } ?: run {
            SdkMonitor.e(TAG, "startAuthIntent failed: mAuthIntent is null")
            throw IllegalStateException("Custom Tab authIntent is null")
        }

    }

    /**
     * Restore activity state from savedInstanceState
     */
    private fun restoreState(state: Bundle?) {
        // With no extras and no saved state there is nothing to launch; finishing in onCreate
        // skips onResume and goes to onDestroy.
        if (state == null) {
            SdkMonitor.d(TAG, "state is null")
            finish()
            return
        }

        // A fresh instance has no other source for the intent, so when the static is null a
        // NOT_STARTED flow ends in the IllegalStateException thrown by startAuthIntent.
        pendingAuthIntent?.let { mAuthIntent = it }
        mAuthState = when {
            // Typed getSerializable on API 33 and later, and a safe cast on older versions; a
            // missing or mistyped value becomes NOT_STARTED.
            SDK_INT >= Build.VERSION_CODES.TIRAMISU -> state.getSerializable(
                INTENT_AUTH_STARTED,
                AuthState::class.java
            )
            else -> state.getSerializable(INTENT_AUTH_STARTED) as? AuthState
        } ?: AuthState.NOT_STARTED
        SdkMonitor.d(TAG, "fallback (${state.get(INTENT_CALLBACK)})")
        mFallback = when {
            SDK_INT >= Build.VERSION_CODES.TIRAMISU -> state.getSerializable(
                INTENT_CALLBACK,
                CustomTabErrorCallback::class.java
            )
            else -> state.getSerializable(INTENT_CALLBACK) as? CustomTabErrorCallback
        }
        mLoadUrl = state.getString(INTENT_LOAD_URL)
    }

    /**
     * Parses the URI returned from the browser and passes the login result
     * to the custom tab result callback.
     */
    private fun handleResultUri() {
        val uri: Uri? = intent.data
        SdkMonitor.d(TAG, "resultUri:${intent.data}")
        uri?.let { it ->
            SdkMonitor.d(TAG, "code:${it.getQueryParameter("code")}")

            val uriText =
                it.toString().let { uriConverted ->
                    if (countOccurrences(uriConverted, '?') > 1) {
                        uriConverted.substring(uriConverted.indexOf("?") + 1)
                    } else {
                        uriConverted
                    }
                }

            TidAuthLib.getInstance(this).callbackDelegate.customTabInterfaceResult
                ?.onResult(
                    WebProcessResult(
                        WebViewResultType.APPVIEW_MAIN_LOGIN_RESULT,
                        uriText
                    )
                )
        } ?: run {
            // With no URI, an InvalidLoginUrlHandler fallback receives a TidInvalidUrlException
            // with an empty URL.
            when (val fallback = mFallback) {
                is InvalidLoginUrlHandler ->
                    fallback.onInvalidLoginUrl(this, TidInvalidUrlException(""))
                else -> {
                    // Do not handle in TidCustomTabActivity
                }
            }
        }
    }

    companion object {
        private const val TAG = "TidCustomTabActivity"
        const val INTENT_LOAD_URL = "INTENT_LOAD_URL"
        const val INTENT_AUTH_STARTED = "INTENT_AUTH_STARTED"
        const val INTENT_CALLBACK = "INTENT_CALLBACK"

        /**
         * Static handoff from createActivityIntent that all instances share, so the most recent
         * call wins; it is cleared after launch and in onDestroy.
         */
        var pendingAuthIntent: Intent? = null
    }
}
