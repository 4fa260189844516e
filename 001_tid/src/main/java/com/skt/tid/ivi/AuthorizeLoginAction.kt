package com.skt.tid.ivi

import android.content.Context
import com.skt.tid.constants.AuthorizeConstants
import com.skt.tid.ivi.utils.ProviderAppFinder
import com.skt.tid.ivi.utils.ApplicationTypeFilter
import com.skt.tid.network.AuthRepository
import com.skt.tid.network.builder.AuthorizeRequestBuilder
import com.skt.tid.network.request.LoginRequestData
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.utils.getAppKeyHashValue
import com.skt.tid.network.response.Authenticators
import com.skt.tid.view.vo.AuthenticatorInfo

/**
 * Step 2 of the ID/Password login flow: filters the authenticators down to
 * redirect-type provider apps, picks the `com.sktelecom.tid` entry and
 * requests the authorize/login API with it, using the request's state and
 * nonce and the app key hash. Fails with ERROR_INVALID_CLIENT_ID when no
 * such entry exists.
 */
internal class AuthorizeLoginAction(
    private val context: Context,
    private val authenticators: ArrayList<Authenticators>,
    private val flow: IdLoginUrlCallback,
    private val requestData: LoginRequestData,
    private val helper: LoginFlowHelper
) : () -> Unit {

    override fun invoke() {
        // Keep only redirect-type provider apps.
        val providerApps = ProviderAppFinder()
        providerApps.applicationTypeFilter = ApplicationTypeFilter.REDIRECT
        val providerList = providerApps.searchProviderApps(context, authenticators)
        // Only the first matching entry is used. Null entries in the filtered list never match
        // because of the safe call.
        var selected: AuthenticatorInfo? = null
        for (provider in providerList) {
            if (provider?.appId == "com.sktelecom.tid") {
                selected = provider
                break
            }
        }
        if (selected != null) {
            val packageName = context.packageName
            val packageManager = context.packageManager
            val nonce = requestData.nonce
            // The key hash is derived from this app's package and the request nonce. The builder
            // receives that same nonce next to it.
            val keyHash = getAppKeyHashValue(packageName, nonce, packageManager)
            val providerState = requestData.state
            // State and nonce are taken unchanged from requestData.
            val builder = AuthorizeRequestBuilder(providerState, nonce, keyHash)
            builder.setClientID(helper.authLib.clientId)
            builder.setAuthenticator(selected)
            builder.setPrompt(AuthorizeConstants.PROMPT.LOGIN)
            builder.setRedirectUri(requestData.redirectUri)
            builder.setAcrValues(AuthorizeConstants.ACR.LOGIN)
            builder.setDisplay(AuthorizeConstants.DISPLAY.WEBVIEW)
            val callback = LoginResponseCallback(helper, flow)
            // The response arrives through LoginResponseCallback, which passes both errors and the
            // body string to flow.
            AuthRepository().requestAuthorizeLoginByProvider(builder, callback)
        } else {
            // With no redirect-type com.sktelecom.tid entry, the failure is reported as an invalid
            // client ID and no request is sent.
            flow.onFailure(ErrorResponse.Code.ERROR_INVALID_CLIENT_ID.errorResponse)
        }
    }
}
