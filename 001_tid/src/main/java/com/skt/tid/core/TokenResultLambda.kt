/*
 * Opens a web view at the target URI, passing the access token loaded through TokenMigrator. When
 * no token is loaded, the login result gets a NO_TOKEN error instead and no web view opens.
 */
package com.skt.tid.core

import android.content.Context
import com.skt.tid.model.TokenMigrator
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.view.ILoginResult

internal class TokenResultLambda(
	private val context: Context,
	private val loginService: AuthService,
	private val loginResult: ILoginResult,
	private val targetUri: String,
) {
	suspend operator fun invoke() {
		val tokenInfo = TokenMigrator.loadToken(context)
		if (tokenInfo != null) {
			loginService.launchWebView(context, targetUri, tokenInfo.accessToken)
		} else {
			loginService.notifyFailure(
				ErrorResponse.Code.NO_TOKEN.errorResponse, loginResult
			)
		}
	}
}
