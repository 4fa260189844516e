/*
 * Builds an authorize request with a forced login prompt, device info tied to the app key hash and
 * optional PKCE. Also builds full URL strings from a path and query parameters.
 */
package com.skt.tid.network

import android.content.Context
import com.skt.tid.constants.AuthorizeConstants
import com.skt.tid.network.builder.AuthorizeRequestBuilder
import com.skt.tid.network.request.LoginRequestData
import com.skt.tid.utils.PKCEHelper
import com.skt.tid.utils.getAppKeyHashValue

internal object AuthRequestFactory {

    fun buildAuthorizeRequest(
        context: Context,
        clientId: String,
        requestData: LoginRequestData,
        acrValue: AuthorizeConstants.ACR,
        display: AuthorizeConstants.DISPLAY
    ): AuthorizeRequestBuilder {
        val request = AuthorizeRequestBuilder(clientId)
            .setPrompt(AuthorizeConstants.PROMPT.LOGIN)
            .setRedirectUri(requestData.redirectUri)
            .setAcrValues(acrValue)
            .setDisplay(display)

        // The hash uses the builder's own nonce, so it is taken after the builder exists and
        // before setDeviceInfo.
        val appKeyHashValue = getAppKeyHashValue(context.packageName, request.getNonce(), context.packageManager)
        request.setDeviceInfo(request.deviceInfo, appKeyHashValue)

        val codeVerifier = requestData.codeVerifier
        // PKCE is added only for a non-blank verifier, whose SHA-256 encoding becomes the
        // challenge.
        if (!codeVerifier.isNullOrBlank()) {
            request.setCodeChallengeMethod()
            request.setCodeChallenge(PKCEHelper.getEncodeSha256(codeVerifier))
        }
        return request
    }

    fun buildRequestUrl(baseUrl: String, queryParams: Map<String, String>): String {
        val apiUrl = AuthRepository.apiUrl
        val request = HttpRequest(baseUrl)
        request.httpMethod = "GET"
        request.queryParams = queryParams
        // Spaces left in the built string become %20, then the API host is put in front.
        return apiUrl + request.buildUrl().replace(" ".toRegex(), "%20")
    }
}
