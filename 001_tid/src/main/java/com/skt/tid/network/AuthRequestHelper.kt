/*
 * Builds the pieces of an outgoing login request and the URLs for resource API calls. The login
 * builder is set up for a login prompt with the caller's redirect URI, ACR and display. It is also
 * given device info holding the app key hash and, when a code verifier is present, a PKCE
 * challenge.
 */
package com.skt.tid.network

import android.content.Context
import com.skt.tid.constants.AuthorizeConstants
import com.skt.tid.network.builder.AuthorizeRequestBuilder
import com.skt.tid.network.request.LoginRequestData
import com.skt.tid.utils.PKCEHelper
import com.skt.tid.utils.getAppKeyHashValue

internal object AuthRequestHelper {

    /** 로그인 요청을 위한 utils */
    fun buildAuthorizeRequest(
        context: Context,
        clientId: String,
        requestData: LoginRequestData,
        acr: AuthorizeConstants.ACR,
        display: AuthorizeConstants.DISPLAY
    ): AuthorizeRequestBuilder {
        val authorizeRequestBuilder = AuthorizeRequestBuilder(clientId)
            .setPrompt(AuthorizeConstants.PROMPT.LOGIN)
            .setRedirectUri(requestData.redirectUri)
            .setAcrValues(acr)
            .setDisplay(display)

        // The hash is computed from the builder's own nonce, so it stays tied to the nonce this
        // same builder sends.
        val appKeyHashValue =
            getAppKeyHashValue(context.packageName, authorizeRequestBuilder.getNonce(), context.packageManager)
        // Sets device info from the builder's current device info plus the hash.
        authorizeRequestBuilder.setDeviceInfo(authorizeRequestBuilder.deviceInfo, appKeyHashValue)

        val codeVerifier = requestData.codeVerifier
        // PKCE is added only for a non-null, non-blank verifier; otherwise the request has no code
        // challenge.
        if (!codeVerifier.isNullOrBlank()) {
            authorizeRequestBuilder.setCodeChallengeMethod()
            authorizeRequestBuilder.setCodeChallenge(
                PKCEHelper.getEncodeSha256(codeVerifier)
            )
        }

        return authorizeRequestBuilder
    }

    /** 리소스 API 호출을 위한 Url */
    fun buildRequestUrl(uri: String, parameterMap: Map<String, String>?): String {
        val apiUrl = AuthRepository.apiUrl
        val requestParams = RequestParams(uri)
        requestParams.method = "GET"
        requestParams.queryParams = parameterMap
        // Only spaces in the built path and query become %20; the base URL is prepended unchanged.
        return apiUrl + requestParams.buildUrl().replace(" ", "%20")
    }
}
