/*
 * Refreshes the stored token only when it matches the caller's access token. When no token is
 * stored, it returns without calling webResult. A different stored token reports NO_TOKEN.
 * Otherwise the token refresh delegate performs the refresh and reports to webResult.
 */
package com.skt.tid.core

import android.content.Context
import com.skt.tid.model.TokenMigrator
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.view.WebResult

class TokenRefreshJob(
    private val context: Context,
    private val accessToken: String,
    private val webResult: WebResult,
    private val coreDelegate: AuthService
) {
    suspend fun refresh() {
        val token = TokenMigrator.loadToken(context) ?: return

        if (accessToken != token.accessToken) {
            webResult.onResponse(
                null, ErrorResponse.Code.NO_TOKEN.errorResponse
            )
            return
        }

        coreDelegate.authLib.tokenRefreshDelegate.refreshToken(
            context,
            webResult
        )
    }
}
